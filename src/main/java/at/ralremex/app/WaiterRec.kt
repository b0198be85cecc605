/*
 * Immutable waiter record holding id, name, QR value and active flag.
 */
package at.ralremex.app

data class WaiterRec(val id: String, val name: String, val qr: String, val active: Boolean)

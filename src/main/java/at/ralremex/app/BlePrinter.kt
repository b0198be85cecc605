/*
 * Pairs a Bluetooth device address with its display name.
 */
package at.ralremex.app

data class BlePrinter(val address: String, val name: String)

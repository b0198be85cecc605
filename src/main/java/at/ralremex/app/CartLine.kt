/*
 * Holds one cart entry: a menu item, quantity, note and an sb count.
 */
package at.ralremex.app

data class CartLine(val item: MenuItem, val qty: Int, val note: String, val sb: Int = 0)

/*
 * Holds one receipt line: a count, a name and a unit price.
 */
package at.ralremex.app

data class GLine(val count: Int, val name: String, val price: Double)

/*
 * Holds one sold row with its name, count and revenue.
 */
package at.ralremex.app

data class SoldRow(val name: String, val count: Int, val revenue: Double)

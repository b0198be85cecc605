package at.ralremex.app

/**
 * Sums over all cash rows; counted and diff only cover the nCounted rows that have a count.
 */
data class CashTotals(val start: Double, val bar: Double, val soll: Double,
                      val counted: Double, val diff: Double, val nCounted: Int)

/*
 * Bundles cash rows with totals and two konto sums.
 */
package at.ralremex.app

data class CashResult(val rows: List<CashRow>, val total: CashTotals,
                      val kontoSum: Double, val kontoBar: Double)

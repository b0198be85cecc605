/*
 * One cash row with start, bar and soll; counted and diff may be null.
 */
package at.ralremex.app

data class CashRow(val name: String, val start: Double, val bar: Double,
                   val soll: Double, val counted: Double?, val diff: Double?)

/*
 * Holds one day's date with its mutable order total, count and tip sum.
 */
package at.ralremex.app

import java.util.Date

class DayTabDay(val date: Date, var total: Double, var count: Int, var tip: Double)

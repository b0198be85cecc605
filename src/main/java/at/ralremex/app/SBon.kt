/*
 * Immutable value for one bon: timestamp, group, free text, counts, prices and total.
 */
package at.ralremex.app

import java.util.Date

data class SBon(
    val ts: Date, val group: String, val free: String,
    val fc: Int, val fp: Double, val dc: Int, val dp: Double, val total: Double,
    /** Server-Record-Id, standardmäßig leer. */
    val id: String = ""
)

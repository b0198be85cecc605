/*
 * One log record: time, table, waiter, category, slip lines and an ok flag.
 */
package at.ralremex.app

import java.util.Date

data class HubLogEntry(
    val time: Date,
    val table: Int,
    val waiter: String,
    val category: String,
    val lines: List<SlipLine>,
    val ok: Boolean
)

/*
 * Holds an order with its items and raw JSON, and derives unprinted, cancelled and guest state
 * from those fields.
 */
package at.ralremex.app

import java.util.Date
import org.json.JSONObject

data class TOrder(
    val id: String, val table: Int, val waiter: String, val status: String,
    val total: Double, val tip: Double, val ts: Date, val cancelledBy: String,
    val cash: Boolean, val accId: String, val accName: String, val nsplit: Int,
    val pay: String, val items: List<TItem>, val raw: JSONObject,
) {
    /**
     * Filters items again on every access by TItem.printable, keeping their list order.
     */
    val unprinted: List<TItem> get() = items.filter { it.printable }
    val cancelled: Boolean get() = status == "storniert"
    val guest: Boolean get() = waiter == "Gast"
}

/*
 * Turns server JSON objects into TOrder and TAccount values, and also provides relative-time text
 * and local-midnight dates for display and filtering. Every field is read with org.json's opt
 * getters, so absent keys become empty strings, zeros, false or fixed defaults such as "open"
 * rather than exceptions. parseOrder first walks the items array into TItem values, deriving
 * storno and deposit flags per line. It then wraps them with the order header and keeps the source
 * JSON as raw.
 */
package at.ralremex.app

import java.util.Date

import org.json.JSONObject

// ═══ Parsing helpers ═══════════════════════════════════════════════════════
fun isDep(mid: String) = mid == "deposit_surcharge" || mid == "deposit_return"

fun parseOrder(r: JSONObject): TOrder {
    // A missing items array is not an error; the order is built with an empty item list.
    val arr = r.optJSONArray("items")
    val items = mutableListOf<TItem>()
    if (arr != null) {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val mid = o.optString("menuItemId")
            val q = o.optInt("quantity", 0)
            // Negative quantities count as storno, except for deposit lines
            val storno = o.optBoolean("isStorno", false) ||
                         mid.startsWith("storno_") ||
                         (q < 0 && !isDep(mid))
            // idx keeps the position in the server array; sonder is false whenever bon is set.
            items += TItem(
                idx = i, menuItemId = mid,
                name = o.optString("menuItemName"),
                price = o.optDouble("price", 0.0),
                qty = q,
                note = o.optString("note", ""),
                printed = o.optBoolean("isPrinted", false),
                storno = storno,
                dep = isDep(mid),
                sonder = o.optBoolean("isSonderbon", false) && !o.optBoolean("isBon", false),
                bon = o.optBoolean("isBon", false),
                bonItemId = o.optString("bonItemId", ""),
            )
        }
    }
    // A missing or unreadable timestamp falls back to now; without a splits array nsplit is 0.
    return TOrder(
        id = r.optString("id"),
        table = r.optInt("tableNumber"),
        waiter = r.optString("waiterName"),
        status = r.optString("status", "open"),
        total = r.optDouble("total", 0.0),
        tip = r.optDouble("tipAmount", 0.0),
        ts = Api.parseDate(r.optString("timestamp", "")) ?: Date(),
        cancelledBy = r.optString("cancelledBy", ""),
        cash = r.optBoolean("isCashRegisterOrder", false),
        accId = r.optString("accountId", ""),
        accName = r.optString("accountName", ""),
        nsplit = r.optJSONArray("splits")?.length() ?: 0,
        pay = r.optString("payMethod", ""),
        items = items,
        raw = r,
    )
}

/**
 * Unlike parseOrder's timestamp, settledAt gets no fallback to now: it is whatever Api.parseDate
 * returns for the settledAt string.
 */
fun parseAccount(r: JSONObject): TAccount = TAccount(
    id = r.optString("id"),
    name = r.optString("name"),
    type = r.optString("type", "org"),
    status = r.optString("status", "open"),
    createdBy = r.optString("createdBy", ""),
    limit = r.optDouble("limitAmount", 0.0),
    settledAt = Api.parseDate(r.optString("settledAt", "")),
    settledAmount = r.optDouble("settledAmount", 0.0),
    settledMethod = r.optString("settledMethod", ""),
    settledBy = r.optString("settledBy", ""),
    settledNote = r.optString("settledNote", ""),
)

fun agoText(d: Date): String {
    // Whole minutes elapsed, truncated. For example, 30 seconds gives 0 and "gerade eben", while
    // 125 minutes gives "vor 2 Std." by integer division. A future date yields a negative count
    // and also shows "gerade eben".
    val min = ((Date().time - d.time) / 60000).toInt()
    return when {
        min < 1 -> "gerade eben"
        min < 60 -> "vor $min Min."
        else -> "vor ${min / 60} Std."
    }
}

fun startOfDay(daysBack: Int): Date {
    val c = java.util.Calendar.getInstance()
    c.set(java.util.Calendar.HOUR_OF_DAY, 0)
    c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0)
    c.set(java.util.Calendar.MILLISECOND, 0)
    // Clearing the time fields first means the result is local midnight. For example, daysBack 1
    // gives yesterday at 00:00:00.000, and Calendar.add rolls across month and year boundaries.
    c.add(java.util.Calendar.DAY_OF_YEAR, -daysBack)
    return c.time
}

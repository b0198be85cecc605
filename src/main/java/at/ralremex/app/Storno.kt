/*
 * Cancels quantities of an order's lines, working on the order's item objects. groups folds the
 * items into one entry per article and special-receipt flag, counting open, printed and already
 * cancelled units. apply works on copies for one group key: it cuts open units straight out of
 * unprinted rows, and it offsets printed units with a negative cancel row and, when asked, a
 * negative deposit row. runMulti loads the order once and feeds each apply result into the next.
 * It then sends a single patch with items, total and status, and afterwards restores stock for the
 * units that were removed directly.
 */
package at.ralremex.app

import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stornierung von Positionen einer Buchung. Arbeitet direkt mit JSONObjects
 * (menuItemId-String). Storno = NEGATIVE isStorno-Buchung.
 */
object Storno {

    /**
     * open is never raised when the order is paid, and storno sums absolute cancel quantities.
     * printed is the units neither open nor cancelled, floored at zero, and net is what can still
     * be cancelled. Example: qty 5, open 2, storno 1 gives printed 2 and net 4.
     */
    class Group(val key: String, val mid: String, val sb: Boolean) {
        var open = 0; var price = 0.0; var qty = 0; var storno = 0; var name = ""
        val printed get() = max(0, qty - open - storno)
        val net get() = open + printed
    }
    class Plan(val items: List<JSONObject>, val delta: Double, val direct: Int, val qty: Int, val mid: String, val name: String)
    class Result(val qty: Int, val delta: Double, val cancelAll: Boolean)

    fun isDep(mid: String) = mid == "deposit_surcharge" || mid == "deposit_return"
    /**
     * A row counts as a cancel row if it is flagged, has the prefix, or has a negative quantity.
     * Deposit rows are excluded from the negative-quantity rule only.
     */
    fun isStorno(o: JSONObject) = o.optBoolean("isStorno", false) || o.optString("menuItemId").startsWith("storno_") || (o.optInt("quantity") < 0 && !isDep(o.optString("menuItemId")))

    /**
     * The explicit stornoOf field wins; otherwise the prefix is stripped from menuItemId.
     */
    private fun stornoOf(o: JSONObject) = o.optString("stornoOf", "").ifEmpty { o.optString("menuItemId").removePrefix("storno_") }

    /**
     * The string round trip yields an independent object, so edits made in apply never reach the
     * caller's list.
     */
    private fun copy(o: JSONObject) = JSONObject(o.toString())

    /**
     * Sonderbon rows add nothing to the sum, so cancelling them gives a zero delta.
     */
    private fun total(items: List<JSONObject>) = r2(
        items.sumOf { if (it.optBoolean("isSonderbon", false)) 0.0 else it.optDouble("price", 0.0) * it.optInt("quantity") })

    /** items-JSONArray -> MutableList<JSONObject> (Kopien). */
    fun toList(a: JSONArray?): MutableList<JSONObject> {
        val l = mutableListOf<JSONObject>()
        if (a != null) for (i in 0 until a.length()) l.add(copy(a.getJSONObject(i)))
        return l
    }

    /**
     * Groups keep their first-seen order. Name and price come from the last non-cancel row of a
     * group, and cancel rows only add to storno.
     */
    fun groups(items: List<JSONObject>, paid: Boolean): List<Group> {
        val g = LinkedHashMap<String, Group>()
        for (i in items) {
            val mid0 = i.optString("menuItemId"); if (isDep(mid0)) continue
            val st = isStorno(i); val mid = if (st) stornoOf(i) else mid0
            val sb = i.optBoolean("isSonderbon", false)
            val key = "$mid|${if (sb) 1 else 0}"
            val x = g.getOrPut(key) { Group(key, mid, sb) }
            val q = i.optInt("quantity")
            if (st) { x.storno += abs(q); continue }
            x.qty += q; x.name = i.optString("menuItemName"); x.price = i.optDouble("price", 0.0)
            if (!i.optBoolean("isPrinted", false) && !paid) x.open += q
        }
        return g.values.toList()
    }

    /** Berechnet den neuen items-Array + Delta lokal. null = nichts stornierbar. */
    fun apply(items: List<JSONObject>, key: String, q0: Int, paid: Boolean, hasDeposit: Boolean): Plan? {
        val out = items.map { copy(it) }.toMutableList()
        val g = groups(out, paid).firstOrNull { it.key == key } ?: return null
        // The request is clipped to the group's net. Zero or less means there is nothing to
        // cancel, so it returns null.
        val q = min(q0, g.net); if (q <= 0) return null
        // direct is taken from unprinted rows and counter needs a cancel row. Example: open 2, net
        // 4, q0 3 gives q 3, direct 2, counter 1.
        val direct = min(q, g.open); val counter = q - direct; var left = direct
        // Walking backwards reduces the newest matching unprinted rows first, and only rows of
        // exactly this group qualify.
        for (i in out.indices.reversed()) {
            if (left <= 0) break; val it = out[i]
            if (isStorno(it) || isDep(it.optString("menuItemId")) || it.optString("menuItemId") != g.mid || it.optBoolean("isSonderbon", false) != g.sb || it.optBoolean("isPrinted", false)) continue
            val t = min(left, it.optInt("quantity")); it.put("quantity", it.optInt("quantity") - t); left -= t
        }
        // Emptied rows are dropped. Cancel and deposit rows stay although their quantity is negative.
        out.removeAll { !isStorno(it) && !isDep(it.optString("menuItemId")) && it.optInt("quantity") <= 0 }
        if (counter > 0) {
            // An existing cancel row of the same group is extended instead of adding a second one.
            val ex = out.firstOrNull { isStorno(it) && stornoOf(it) == g.mid && it.optBoolean("isSonderbon", false) == g.sb && !isDep(it.optString("menuItemId")) }
            if (ex != null) ex.put("quantity", ex.optInt("quantity") - counter)
            else out.add(JSONObject().apply { put("id", UUID.randomUUID().toString()); put("menuItemId", "storno_${g.mid}"); put("menuItemName", "Storno: ${g.name}"); put("price", g.price); put("quantity", -counter); put("note", ""); put("isPrinted", true); put("isSonderbon", g.sb); put("isStorno", true); put("stornoOf", g.mid) })
            if (hasDeposit) {
                var sur = 0; var sp = 0.0
                // sur nets all surcharge rows, so earlier deposit cancel rows lower it, and sp is
                // the price of a positive surcharge row.
                for (it in out) if (it.optString("menuItemId") == "deposit_surcharge") { sur += it.optInt("quantity"); if (it.optInt("quantity") > 0) sp = it.optDouble("price", 0.0) }
                // No more deposits are reversed than remain. Example: counter 3 and sur 2 give d
                // 2.
                val d = min(counter, sur)
                if (d > 0 && sp > 0) {
                    val ed = out.firstOrNull { it.optString("menuItemId") == "deposit_surcharge" && it.optBoolean("isStorno", false) }
                    if (ed != null) ed.put("quantity", ed.optInt("quantity") - d)
                    else out.add(JSONObject().apply { put("id", UUID.randomUUID().toString()); put("menuItemId", "deposit_surcharge"); put("menuItemName", "Pfand (Storno)"); put("price", sp); put("quantity", -d); put("note", ""); put("isPrinted", true); put("isSonderbon", false); put("isStorno", true); put("stornoOf", "deposit_surcharge") })
                }
            }
        }
        // The delta is the new total minus the old one, so it is negative for a cancellation.
        return Plan(out, r2(total(out) - total(items)), direct, q, g.mid, g.name)
    }

    /** N Stornos hintereinander auf EINER Buchung, ein PATCH, + Bestand zurueck. */
    suspend fun runMulti(lic: License, orderId: String, list: List<Triple<String, Int, Boolean>>, paid: Boolean, by: String): Result {
        val cur = Api.getOrder(lic.pin, orderId)
        var items: MutableList<JSONObject> = toList(cur.optJSONArray("items"))
        var delta = 0.0; var cnt = 0
        val restore = HashMap<String, Int>()
        for ((s, n, dep) in list) {
            // Requests with nothing cancellable are skipped, and each later request sees the items
            // the earlier ones produced.
            val p = apply(items, s, n, paid, dep) ?: continue
            items = ArrayList(p.items)
            // Only directly removed units count toward stock restoration; countered printed units
            // do not.
            delta += p.delta; cnt += p.qty; restore[p.mid] = (restore[p.mid] ?: 0) + p.direct
        }
        // The patch is never sent when no request cancelled anything.
        if (cnt == 0) throw Exception("Diese Position ist nicht mehr vorhanden (evtl. bereits storniert).")
        val newTotal = r2(cur.optDouble("total", 0.0) + r2(delta))
        val gr = groups(items, paid)
        // The whole order counts as cancelled only if every group's net is zero or less and the
        // new total is under half a cent in size.
        val cancelAll = gr.isNotEmpty() && gr.all { it.net <= 0 } && abs(newTotal) < 0.005
        val body = JSONObject()
        val arr = JSONArray(); for (x in items) arr.put(x); body.put("items", arr); body.put("total", newTotal)
        val oldStatus = cur.optString("status", "open")
        if (cancelAll) { body.put("status", "storniert"); body.put("cancelledBy", by.ifEmpty { "kellner" }) }
        else if (oldStatus == "open" && items.isNotEmpty() && items.all { it.optBoolean("isPrinted", false) }) body.put("status", "printed")
        Api.patchOrder(lic.pin, orderId, body)
        // Stock is touched only after the patch call has returned.
        for ((mid, q) in restore) if (q > 0) restoreStock(lic, mid, q)
        return Result(cnt, r2(delta), cancelAll)
    }

    /**
     * Storniert die gewählten Mengen (Gruppen-Schlüssel -> Anzahl, je Gruppe höchstens ihr Netto)
     * einer Bestellung; Pfand nur für Artikel aus [dep].
     */
    suspend fun runChosen(lic: License, o: TOrder, qty: Map<String, Int>, dep: Set<String>, by: String): Result {
        val paid = o.status == "paid"
        val list = groups(toList(o.raw.optJSONArray("items")), paid)
            .map { Triple(it.key, minOf(qty[it.key] ?: 0, it.net), it.mid in dep) }.filter { it.second > 0 }
        return runMulti(lic, o.id, list, paid, by)
    }

    /**
     * Connection-type failures get a generic message, and any other failure shows its own message.
     */
    fun errorText(e: Exception) =
        if (e is ApiError || e is java.io.IOException) "Stornieren fehlgeschlagen (Verbindung?)." else e.message ?: "Fehler"

    private suspend fun restoreStock(lic: License, menuItemId: String, qty: Int) {
        try {
            val r = Api.request("GET", "/api/collections/menu/records/$menuItemId", lic.pin)
            // Articles with no positive stockLimit are left unchanged.
            val limit = r.optInt("stockLimit", 0); if (limit <= 0) return
            val sold = max(0, r.optInt("soldCount", 0) - qty)
            val b = JSONObject().put("soldCount", sold)
            // Example: limit 10, sold 10, qty 2 gives 8, and the item becomes available again.
            if (r.optInt("soldCount", 0) >= limit && sold < limit) b.put("isAvailable", true)
            Api.request("PATCH", "/api/collections/menu/records/$menuItemId", lic.pin, body = b)
        } catch (_: Exception) {}
    }
}

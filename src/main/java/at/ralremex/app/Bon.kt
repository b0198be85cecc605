package at.ralremex.app

import org.json.JSONException
import org.json.JSONObject

// =====================================================================
// Bons
// =====================================================================
object Bon {
    // ===== Bon/Sonderbon-Zuordnung =====
    class Cand(val k: String, val bonId: String, val bonName: String,
               val mid: String, val name: String, val price: Double, val net: Int)

    fun items(o: TOrder): List<JSONObject> = Storno.toList(o.raw.optJSONArray("items"))

    /**
     * Each open group gets one candidate per menu entry whose bonFor names it, plus a free "Bon
     * (ohne Zuordnung)" fallback.
     */
    fun cands(menu: List<MenuItem>, items: List<JSONObject>): List<Cand> {
        val defs = menu.filter { !it.bonFor.isNullOrEmpty() }
        val list = ArrayList<Cand>()
        /**
         * Only non-Sonderbon groups with positive net quantity qualify.
         */
        for (g in Storno.groups(items, false).filter { !it.sb && it.net > 0 }) {
            defs.filter { it.bonFor == g.mid }.forEach { b ->
                list.add(Cand(b.id, b.id, b.name, g.mid, g.name, g.price, g.net))
            }
            list.add(Cand("free|${g.mid}", "", "Bon (ohne Zuordnung)", g.mid, g.name, g.price, g.net))
        }
        return list
    }

    fun sonderCands(items: List<JSONObject>): List<Cand> =
        Storno.groups(items, false).filter { !it.sb && it.net > 0 }
            .map { g -> Cand("sb|${g.mid}", "", "Sonderbon", g.mid, g.name, g.price, g.net) }

    /**
     * Only orders with no account, no split and not cancelled qualify.
     */
    fun canSonder(o: TOrder): Boolean =
        o.accId.isEmpty() && o.nsplit == 0 && o.status != "storniert" &&
        sonderCands(items(o)).isNotEmpty()

    fun canUse(o: TOrder, menu: List<MenuItem>): Boolean =
        o.accId.isEmpty() && o.nsplit == 0 && o.status != "storniert" &&
        cands(menu, items(o)).isNotEmpty()

    fun total(items: List<JSONObject>): Double {
        var s = 0.0
        // Sonderbon lines are excluded; a line without quantity counts as 0.
        for (x in items) if (!x.optBoolean("isSonderbon", false))
            s += x.optDouble("price", 0.0) * x.optInt("quantity")
        return r2(s)
    }

    /** Wendet Einlöse-Auswahl an (Verbraucht + neue Sonderbon). */
    @Throws(JSONException::class)
    fun apply(items: List<JSONObject>, sel: Map<String, Int>, cands: List<Cand>): List<JSONObject> {
        // Works on copies made through a string round trip, so the caller's items stay unchanged.
        var arr = items.map { JSONObject(it.toString()) }.toMutableList()
        for (c in cands) {
            // The selection is capped at the group's net quantity; a missing key means nothing.
            val n = minOf(sel[c.k] ?: 0, c.net)
            if (n <= 0) continue
            var left = n
            var consF = 0; var consT = 0
            // Walks backwards, so the latest lines are used up first.
            for (i in arr.indices.reversed()) {
                if (left <= 0) break
                val x = arr[i]; if (Storno.isStorno(x) || Storno.isDep(x.optString("menuItemId"))) continue
                if (x.optString("menuItemId") == c.mid && !x.optBoolean("isSonderbon", false)) {
                    val t = minOf(left, x.optInt("quantity")); x.put("quantity", x.optInt("quantity") - t); left -= t
                    // Used-up amounts are split by printed state, so each new line keeps its flag.
                    if (x.optBoolean("isPrinted", false)) consT += t else consF += t
                }
            }
            // Lines emptied to zero are dropped, but storno lines always stay.
            arr = arr.filter { Storno.isStorno(it) || it.optInt("quantity") > 0 }.toMutableList()
            for ((pr, q) in listOf(false to consF, true to consT)) {
                if (q <= 0) continue
                // Keys starting with "sb|" make plain Sonderbon lines; all others make Bon lines
                // tied to bonItemId.
                val asBon = !c.k.startsWith("sb|")
                // Adds to a line with the same kind, bon, item and printed state instead of
                // creating a duplicate.
                val ex = arr.firstOrNull { it.optBoolean("isSonderbon", false) &&
                    it.optBoolean("isBon", false) == asBon &&
                    (!asBon || it.optString("bonItemId") == c.bonId) &&
                    it.optString("menuItemId") == c.mid &&
                    it.optBoolean("isPrinted", false) == pr }
                if (ex != null) ex.put("quantity", ex.optInt("quantity") + q) else {
                    val n = JSONObject().put("id", Api.newPbId().take(9))
                        .put("menuItemId", c.mid).put("menuItemName", c.name)
                        .put("price", c.price).put("quantity", q).put("note", "")
                        .put("isPrinted", pr).put("isSonderbon", true)
                    if (asBon) n.put("isBon", true).put("bonItemId", c.bonId).put("bonName", c.bonName)
                    arr.add(n)
                }
            }
        }
        return arr
    }
}

/*
 * Splits an order's item lines among SplitState groups, keyed by raw item index i and group index
 * k; payload writes the splits array that restore reads back, so both need the same item order.
 */
package at.ralremex.app

import org.json.JSONArray
import org.json.JSONObject

object Spl {
    val NAMES = listOf("A","B","C","D","E","F")

    fun items(o: TOrder): List<JSONObject> = Storno.toList(o.raw.optJSONArray("items"))

    /**
     * Returns indices, not objects, so they match positions in the full items list and the assign
     * keys.
     */
    fun lines(items: List<JSONObject>) =
        items.indices.filter {
            !Storno.isStorno(items[it]) && items[it].optInt("quantity") > 0
        }

    fun canSplit(o: TOrder): Boolean {
        if (!o.accId.isEmpty() || o.status == "storniert") return false
        val it = items(o)
        // Any storno entry or negative quantity blocks splitting, even when other lines are valid.
        if (it.any { x -> Storno.isStorno(x) || x.optInt("quantity") < 0 }) return false
        return lines(it).isNotEmpty()
    }

    /**
     * Goes negative when over-assigned. Example: quantity 3 with one unit in each of two groups
     * leaves 1.
     */
    fun remaining(sp: SplitState, items: List<JSONObject>, i: Int) =
        items[i].optInt("quantity") - sp.assigned(i)

    fun famTotal(sp: SplitState, items: List<JSONObject>, k: Int): Double {
        var s = 0.0
        for (i in lines(items)) {
            // Lines flagged isSonderbon add nothing to the money totals but can still be assigned.
            if (items[i].optBoolean("isSonderbon", false)) continue
            s += items[i].optDouble("price", 0.0) * sp.a(i, k)
        }
        return r2(s)
    }

    fun unassignedTotal(sp: SplitState, items: List<JSONObject>): Double {
        var s = 0.0
        for (i in lines(items)) {
            if (items[i].optBoolean("isSonderbon", false)) continue
            s += items[i].optDouble("price", 0.0) * maxOf(0, remaining(sp, items, i))
        }
        return r2(s)
    }

    fun payload(sp: SplitState, items: List<JSONObject>): JSONArray {
        val arr = JSONArray()
        sp.fam.forEachIndexed { k, f ->
            val ls = JSONArray()
            for (i in lines(items)) {
                val q = sp.a(i, k)
                // A group with nothing assigned still gets an entry, with empty lines.
                if (q > 0) ls.put(JSONObject().put("i", i).put("q", q))
            }
            arr.put(
                JSONObject()
                    .put("label", f.label).put("lines", ls)
                    .put("tip", f.tip).put("paid", f.paid)
            )
        }
        return arr
    }

    fun restore(o: TOrder): SplitState {
        val sp = SplitState(o.id)
        // Without a splits array the fresh state keeps its two default groups and the assign
        // phase.
        val arr = o.raw.optJSONArray("splits") ?: return sp
        sp.fam.clear()
        for (k in 0 until arr.length()) {
            val s = arr.getJSONObject(k)
            sp.fam.add(
                SFam(
                    s.optString("label", "Familie"),
                    s.optDouble("tip", 0.0), s.optBoolean("paid", false)
                )
            )
            val ls = s.optJSONArray("lines")
            if (ls != null) for (j in 0 until ls.length()) {
                val l = ls.getJSONObject(j)
                // Repeated i entries for one group add up rather than overwrite.
                sp.assign["${l.optInt("i")}:$k"] =
                    (sp.assign["${l.optInt("i")}:$k"] ?: 0) + l.optInt("q")
            }
        }
        sp.phase = "pay"
        return sp
    }

    suspend fun save(lic: License, sp: SplitState, items: List<JSONObject>) {
        var tip = 0.0
        for (it in sp.fam) tip += it.tip
        tip = r2(tip)
        val f = JSONObject().put("splits", payload(sp, items)).put("tipAmount", tip)
        // When OfflineQueue.patchQueued returns false, the fields go to Api.patchOrder with the
        // license pin.
        if (!OfflineQueue.patchQueued(sp.oid, f)) Api.patchOrder(lic.pin, sp.oid, f)
    }
}

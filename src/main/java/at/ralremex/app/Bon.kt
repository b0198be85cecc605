/*
 * Builds redeemable rows per article from an order's items, lets the user pick quantities in a
 * dialog, and rewrites the item list so those quantities move onto Sonderbon lines before the
 * order is patched. BonDialog builds its rows once with cands or sonderCands and keeps the chosen
 * counts in a map keyed by Cand.k. On confirm it calls redeem, which refetches the order, runs
 * apply on the fresh items and writes them back together with the total from total. canUse and
 * canSonder open this path only for orders with no accId, no split, a status other than
 * "storniert" and at least one row.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// =====================================================================
// Bons
// =====================================================================
object Bon {
    // ===== Bon/Sonderbon-Zuordnung =====
    class Cand(val k: String, val bonId: String, val bonName: String,
               val mid: String, val name: String, val price: Double, val net: Int)

    /**
     * Reads the order's raw "items" array into a list of JSON objects via Storno.toList.
     */
    fun items(o: TOrder): List<JSONObject> = Storno.toList(o.raw.optJSONArray("items"))

    /**
     * Every candidate of one article carries that group's full net. For example, article A with
     * net 3 and two bon definitions gives three rows, each with net 3. The dialog's plus button
     * keeps the sum over all of them at or below 3.
     */
    fun cands(menu: List<MenuItem>, items: List<JSONObject>): List<Cand> {
        val defs = menu.filter { !it.bonFor.isNullOrEmpty() }
        val list = ArrayList<Cand>()
        /**
         * Only groups with net > 0 that are not flagged sb can be redeemed.
         */
        for (g in Storno.groups(items, false).filter { !it.sb && it.net > 0 }) {
            // One row is added for each menu entry whose bonFor names this article, keyed and
            // bon-identified by that entry's id.
            defs.filter { it.bonFor == g.mid }.forEach { b ->
                list.add(Cand(b.id, b.id, b.name, g.mid, g.name, g.price, g.net))
            }
            // The free row has an empty bonId, so the dialog shows no ticket icon for it. Its key
            // does not start with "sb|", so apply still books it as a bon line, with an empty
            // bonItemId.
            list.add(Cand("free|${g.mid}", "", "Bon (ohne Zuordnung)", g.mid, g.name, g.price, g.net))
        }
        return list
    }

    /**
     * The "sb|" key prefix is what later makes apply write plain Sonderbon lines without the isBon
     * and bonItemId fields.
     */
    fun sonderCands(items: List<JSONObject>): List<Cand> =
        Storno.groups(items, false).filter { !it.sb && it.net > 0 }
            .map { g -> Cand("sb|${g.mid}", "", "Sonderbon", g.mid, g.name, g.price, g.net) }

    fun canSonder(o: TOrder): Boolean =
        o.accId.isEmpty() && o.nsplit == 0 && o.status != "storniert" &&
        sonderCands(items(o)).isNotEmpty()

    fun canUse(o: TOrder, menu: List<MenuItem>): Boolean =
        o.accId.isEmpty() && o.nsplit == 0 && o.status != "storniert" &&
        cands(menu, items(o)).isNotEmpty()

    /**
     * Sums price times quantity over lines not flagged isSonderbon; a missing price or quantity
     * counts as 0. Example: 2 × 3.50 plus any Sonderbon line gives 7.0 before r2.
     */
    fun total(items: List<JSONObject>): Double {
        var s = 0.0
        for (x in items) if (!x.optBoolean("isSonderbon", false))
            s += x.optDouble("price", 0.0) * x.optInt("quantity")
        return r2(s)
    }

    /** Wendet Einlöse-Auswahl an (Verbraucht + neue Sonderbon). */
    @Throws(JSONException::class)
    fun apply(items: List<JSONObject>, sel: Map<String, Int>, cands: List<Cand>): List<JSONObject> {
        // Re-parses each object from its string form, so the caller's items are not mutated.
        var arr = items.map { JSONObject(it.toString()) }.toMutableList()
        for (c in cands) {
            // Caps the request at the candidate's net; a key absent from sel reads as 0 and the
            // row is skipped.
            val n = minOf(sel[c.k] ?: 0, c.net)
            if (n <= 0) continue
            var left = n
            var consF = 0; var consT = 0
            // Walks from the last line to the first, so later lines are consumed first. Example:
            // asking for 3 from [A×2 printed, A×2 unprinted] takes 2 unprinted (consF=2), then 1
            // printed (consT=1), leaving A×1 printed.
            for (i in arr.indices.reversed()) {
                if (left <= 0) break
                // Storno lines and items for which Storno.isDep holds are never reduced.
                val x = arr[i]; if (Storno.isStorno(x) || Storno.isDep(x.optString("menuItemId"))) continue
                if (x.optString("menuItemId") == c.mid && !x.optBoolean("isSonderbon", false)) {
                    val t = minOf(left, x.optInt("quantity")); x.put("quantity", x.optInt("quantity") - t); left -= t
                    // The split by isPrinted keeps the printed state on the Sonderbon lines
                    // created below.
                    if (x.optBoolean("isPrinted", false)) consT += t else consF += t
                }
            }
            // Drops lines that reached quantity 0; storno lines are kept whatever their quantity.
            arr = arr.filter { Storno.isStorno(it) || it.optInt("quantity") > 0 }.toMutableList()
            for ((pr, q) in listOf(false to consF, true to consT)) {
                if (q <= 0) continue
                val asBon = !c.k.startsWith("sb|")
                // Merges into an existing Sonderbon line of the same kind, article and printed
                // flag; for bons the bonItemId must also match. Only when none exists is a new
                // line appended.
                val ex = arr.firstOrNull { it.optBoolean("isSonderbon", false) &&
                    it.optBoolean("isBon", false) == asBon &&
                    (!asBon || it.optString("bonItemId") == c.bonId) &&
                    it.optString("menuItemId") == c.mid &&
                    it.optBoolean("isPrinted", false) == pr }
                if (ex != null) ex.put("quantity", ex.optInt("quantity") + q) else {
                    // The new line's id is Api.newPbId cut to 9 characters, and its price is the
                    // candidate's price.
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

    /**
     * Einlöse-Auswahl speichern: frische Positionen holen, [apply] anwenden und Positionen samt
     * neuem Betrag in einem PATCH schreiben. null = ok, sonst Fehlertext.
     */
    suspend fun redeem(lic: License, o: TOrder, cands: List<Cand>, qty: Map<String, Int>): String? = try {
        // Works on freshly fetched items rather than o.raw, but the caps in cands still come from
        // the net values seen when the dialog opened.
        val cur = Api.getOrder(lic.pin, o.id)
        val out = apply(Storno.toList(cur.optJSONArray("items")), qty, cands)
        // Items and the recomputed total go in one PATCH, so Sonderbon quantities leave the
        // amount. Any exception from the fetch, apply or patch becomes the error text.
        Api.patchOrder(lic.pin, o.id, JSONObject().put("items", JSONArray(out)).put("total", total(out)))
        null
    } catch (e: Exception) { "Bons konnten nicht eingelöst werden (Verbindung?)." }
}

/**
 * Bons einlösen: wählt je Artikel, wie viele über Bon bezahlt werden.
 * Mit [sonder] werden Artikel nachträglich als Sonderbon erfasst (zählt nicht zum Betrag).
 */
@Composable
fun BonDialog(
    lic: License,
    o: TOrder,
    menu: List<MenuItem>,
    sonder: Boolean = false,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on o.id and sonder only, so a changed menu or order content does not rebuild the rows
    // while the dialog stays open.
    val cands = remember(o.id, sonder) {
        if (sonder) Bon.sonderCands(Bon.items(o)) else Bon.cands(menu, Bon.items(o))
    }
    // Counts are keyed by Cand.k; the minus button removes a key instead of storing 0.
    val qty = remember { mutableStateMapOf<String, Int>() }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // Both sums cap each row at its net. Example: 2 chosen at 4.50 gives eligible 2 and value 9.0.
    val eligible = cands.sumOf { (qty[it.k] ?: 0).coerceAtMost(it.net) }
    val value = r2(cands.sumOf { (qty[it.k] ?: 0).coerceAtMost(it.net) * it.price })

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = {
            Text(
                (if (sonder) "🎫 Sonderbon nachträglich – Tisch " else "🎫 Bons einlösen – Tisch ") + o.table
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (sonder) "Menge pro Artikel wählen, die über Sonderbon bezahlt wird (zählt nicht zum Betrag)."
                    else "Menge pro Artikel wählen, den der Gast per Bon bezahlt.",
                    color = Color.Gray, fontSize = 13.sp,
                )
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    cands.forEach { c ->
                        val v = (qty[c.k] ?: 0).coerceAtMost(c.net)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(c.name, fontWeight = FontWeight.Bold)
                                Text(
                                    (if (c.bonId.isNotEmpty()) "🎫 " else "") + c.bonName +
                                        " · in Rechnung: ${c.net}×",
                                    color = Color.Gray, fontSize = 12.sp,
                                )
                            }
                            OutlinedButton(onClick = {
                                val nv = v - 1; if (nv <= 0) qty.remove(c.k) else qty[c.k] = nv
                            }) { Text("−") }
                            Text("$v", modifier = Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                            // Never raises a count above the net quantity still on the bill, counted over
                            // all rows of the same article (its bons and the free row).
                            OutlinedButton(onClick = { if (cands.filter { it.mid == c.mid }.sumOf { qty[it.k] ?: 0 } < c.net) qty[c.k] = v + 1 }) { Text("+") }
                        }
                    }
                }
                if (err.isNotEmpty()) Text(err, color = RED, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = eligible > 0 && !busy,
                onClick = {
                    busy = true; err = ""
                    scope.launch {
                        // On failure the dialog stays open with the message and is unlocked for
                        // another try; on success only onDone is called.
                        val r = Bon.redeem(lic, o, cands, qty)
                        if (r != null) { err = r; busy = false } else onDone()
                    }
                },
            ) {
                Text(
                    when {
                        // The deducted value is shown only in bon mode; the Sonderbon label shows
                        // just the count.
                        eligible > 0 && !sonder -> "Einlösen ($eligible) · −${euro(value)}"
                        eligible > 0 -> "Einlösen ($eligible)"
                        else -> "Einlösen"
                    }
                )
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Abbrechen") } },
    )
}

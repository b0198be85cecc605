/*
 * Keeps the cash register's state as Compose-observable fields: the cart, the menu, the deposit
 * rate, day counters, QR data and a sales archive. add and sub edit the cart, and totals derives
 * the amounts from the cart, pfandBack and deposit, so loadDeposit must run first or deposits
 * count as zero. finalize turns the cart into JSON order items and saves them through Api. Only
 * after a successful save does it print through printSale, update the counters, reset the cart and
 * reload the menu. The archive functions load, reprint and cancel past sales through Api, Printers
 * and Storno.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

// Auf Cent kaufmaennisch runden
fun r2(v:Double):Double = (Math.round(v*100.0)/100.0)

// Kasse: Warenkorb, Summen, Speichern am Backend und Bon-Druck.
// Warenkorb/Rückgeld sind Laufzeit-State; gedruckt wird gleich nach dem Speichern.
object Kasse {
    // A sale line and a return line for the same item are separate entries, keyed by itemId
    // together with ret.
    val cart = mutableStateListOf<KLine>()
    val menu = mutableStateListOf<MenuItem>()
    // Number of deposit items handed back; each one is credited at the deposit rate.
    var pfandBack by mutableStateOf(0)
    var retMode by mutableStateOf(false)

    // Pfandsatz
    var deposit by mutableStateOf(0.0)

    // UI
    var view by mutableStateOf(0)
    var err by mutableStateOf("")
    var busy by mutableStateOf(false)
    var toast by mutableStateOf("")

    // Tages-Zähler
    var dayTotal by mutableStateOf(0.0)
    // loadStats sets these from the backend, and finalize raises them locally after each saved
    // sale.
    var dayCount by mutableStateOf(0)
    var dayTip by mutableStateOf(0.0)

    // QR-Abrechnung
    var lastTotal by mutableStateOf(0.0)
    // Set only for digital receipts with a positive total that was not queued offline.
    var qrOrderId by mutableStateOf<String?>(null)

    // Archiv
    val archive = mutableStateListOf<TOrder>()
    // When true, loadArchive queries from startOfDay(6) instead of startOfDay(0).
    var archiveWeek by mutableStateOf(false)
    var archiveErr by mutableStateOf("")
    var detailId by mutableStateOf<String?>(null) // offenes Verkauf-Detail

    // Beim Öffnen auf die Startansicht zurücksetzen und Meldungen/Detail schließen.
    fun open() { view = 0; err = ""; toast = ""; detailId = null }

    // Clears only the current sale; the menu, deposit rate and counters stay.
    fun reset() { cart.clear(); pfandBack = 0; retMode = false }

    // items is the net of sales minus returns, depCount counts the deposit units sold, charge and
    // back are the deposit amounts, and total = items + charge - back.
    class Totals(
        val items: Double, val depCount: Int, val charge: Double,
        val back: Double, val total: Double
    )

    // Example with deposit 1.00: Cola 2.50 ×2 with deposit, one Cola returned, pfandBack 1. That
    // gives items 5.00 - 2.50 = 2.50, dc 2 (returns add no deposit), charge 2.00, back 1.00 and
    // total 3.50.
    fun totals(): Totals {
        var items = 0.0; var dc = 0
        for (c in cart) {
            if (c.ret) items -= c.price * c.qty
            else { items += c.price * c.qty; if (c.hasDep) dc += c.qty }
        }
        /**
         * Each part is rounded to cents before the final sum is rounded again.
         */
        val charge = r2(dc * deposit)
        val back = r2(pfandBack * deposit)
        return Totals(r2(items), dc, charge, back,
            r2(items + charge - back))
    }

    fun qtyOf(id: String, ret: Boolean) =
        cart.firstOrNull { it.itemId == id && it.ret == ret }?.qty ?: 0

    // Neue Zeile übernimmt Name+Preis des Artikels; eine vorhandene Zeile bekommt nur +1 Stück.
    fun add(item: MenuItem, ret: Boolean) {
        // Nicht bestellbar: Verkauf nein, Rücknahme ja.
        if (!ret && item.isOrderable == false) return
        // Looks for an existing line with the same item and direction (sale or return).
        val i = cart.indexOfFirst { it.itemId == item.id && it.ret == ret }
        if (!ret) {
            val rem = item.remaining
            val cur = if (i >= 0) cart[i].qty else 0
            // A null remaining means no limit. Otherwise, a tap that would exceed the stock is
            // ignored; for example, with remaining 3 and 3 already in the cart, a fourth tap does
            // nothing, and remaining 0 blocks the first tap. Returns skip this check.
            if (rem != null && cur >= rem) return
        }
        // An existing line keeps the name and price it was created with, even if the menu has
        // changed since.
        if (i >= 0) cart[i] = cart[i].copy(qty = cart[i].qty + 1)
        else cart.add(KLine(item.id, item.name, item.price, 1, item.hasDeposit, ret))
    }

    fun sub(id: String, ret: Boolean) {
        val i = cart.indexOfFirst { it.itemId == id && it.ret == ret }
        if (i < 0) return
        // Decrementing a quantity of 1 removes the line instead of leaving a zero quantity.
        if (cart[i].qty <= 1) cart.removeAt(i)
        else cart[i] = cart[i].copy(qty = cart[i].qty - 1)
    }

    // Lädt die Kassa-Artikel ins Menü; bei Fehlern bleibt das bisherige Menü.
    suspend fun load(lic: License) {
        try {
            val m = Api.loadMenu(lic.pin)
            // The menu is cleared only after loadMenu succeeded, so a failed load leaves the old
            // menu in place.
            menu.clear(); menu.addAll(m)
        } catch (e: Exception) {}
    }

    suspend fun loadDeposit(lic: License) {
        // Pfandsatz, Vereinsname und Bon-Fußzeile laden; Fehler werden einzeln ignoriert.
        try { deposit = Api.loadDeposit(lic).toDouble() } catch (e: Exception) {}
        try { Printers.clubName = Api.loadClubName(lic) } catch (e: Exception) {}
        try { Printers.footerText = Api.loadFooter(lic) } catch (e: Exception) {}
    }

    // Bon drucken (optional): Gesamtbon und/oder getrennte Bons je Stück.
    // Liefert Fehlertext (oder null) für den Toast.
    private suspend fun printSale(name: String, lines: List<KLine>, t: Totals): String? {
        val einzel = Printers.kasseEinzel
        val gesamt = Printers.kasseGesamt && !Printers.kasseDigital  // Digital ersetzt den Gesamtbon
        if (!einzel && !gesamt) return null
        // Both separate and total receipts go to these printers, so an empty list stops all
        // printing.
        val targets = Printers.gesamtTargets()
        if (targets.isEmpty()) return "Kein Gesamtbon-Drucker bereit – Bon NICHT gedruckt."
        var ok = true

        // Getrennte Bons an die Gesamtbon-Drucker — Rückgabe-Zeilen entfallen.
        if (einzel) {
            // All single slips are collected into one buffer and sent once to each printer.
            val buf = java.io.ByteArrayOutputStream()
            for (c in lines) {
                if (c.ret) continue
                // The category comes from the current menu, with "Sonstige" if the item is no
                // longer listed.
                val cat = menu.firstOrNull { it.id == c.itemId }?.category ?: "Sonstige"
                // One slip per unit: a quantity of 3 prints 3 slips, each showing quantity 1.
                repeat(c.qty) {
                    buf.write(
                        EscPos.stationSlip(
                            Printers.clubName, 0, "", cat,
                            listOf(SlipLine(1, c.name, "")), "KASSE"
                        )
                    )
                }
            }
            if (buf.size() > 0) {
                var any = false
                // Every printer is tried, and the print counts as successful if at least one
                // printer accepted the buffer.
                for (tg in targets) if (Printers.printRaw(tg, buf.toByteArray())) any = true
                ok = any
            }
        }

        // Reached when only separate slips are enabled; their result decides the message.
        if (!gesamt) return if (ok) null else "Bon konnte nicht gedruckt werden (Drucker prüfen)."

        val gl = ArrayList<GLine>()
        for (c in lines) {
            // Returns get a negative count at a positive price, so each returned line's amount
            // comes out negative.
            if (c.ret) gl.add(GLine(-c.qty, "Rueckn. " + c.name, c.price))
            else gl.add(GLine(c.qty, c.name, c.price))
        }
        // These deposit lines mirror charge and back in totals(), with the returned deposit at a
        // negative price.
        if (t.depCount > 0) gl.add(GLine(t.depCount, "Pfand", deposit))
        if (pfandBack > 0) gl.add(GLine(pfandBack, "Pfand zurueck", -deposit))
        // A failed total receipt reports a print error even if the separate slips printed.
        if (!Printers.printGesamt("KASSE " + name, java.util.Date(), gl, t.total)) ok = false
        return if (ok) null else "Bon konnte nicht gedruckt werden (Drucker prüfen)."
    }

    // Bestellung aus dem Archiv als Gesamtbon nachdrucken; das letzte Flag gilt nur
    // für Gast-Bestellungen mit Titel „TISCH…“.
    suspend fun reprint(o: TOrder, title: String): Boolean {
        // Reprints the stored items and stored total as they are; no deposit lines are added.
        val gl = o.items.map { GLine(it.qty, it.name, it.price) }
        return Printers.printGesamt(title, o.ts, gl, o.total,
            o.guest && title.startsWith("TISCH"))
    }

    suspend fun loadStats(lic: License, name: String) {
        try {
            val since = startOfDay(0)
            val l = Api.loadKasseSales(lic.pin, name, since, false).map { parseOrder(it) }
            // Replaces the locally counted figures with the backend's sums for today.
            dayTotal = r2(l.sumOf { it.total }); dayCount = l.size
            dayTip = r2(l.sumOf { it.tip })
        } catch (e: Exception) { /* Kachel bleibt */ }
    }

    // Speichern TRIGGERT den (optionalen) Bon-Druck — Erfolg trotzdem, auch wenn
    // der Druck hakt (eigener Toast). Fehler werden abgefangen, damit die
    // Coroutine nie abstürzt.
    suspend fun finalize(lic: License, name: String, tip: Double): String? {
        // The totals are captured before the cart is cleared, so printing and the counters use the
        // same amounts that were saved.
        val t = totals()
        val items = org.json.JSONArray()
        for (c in cart) {
            items.put(JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                // A return is sent as a storno entry: the id is prefixed with storno_, the
                // quantity is negative, the price is positive and stornoOf holds the original item
                // id.
                if (c.ret) {
                    put("menuItemId", "storno_" + c.itemId)
                    put("menuItemName", "Rücknahme: " + c.name)
                    put("price", c.price)
                    put("quantity", -c.qty)
                    put("isPrinted", true); put("isStorno", true); put("stornoOf", c.itemId)
                } else {
                    put("menuItemId", c.itemId)
                    put("menuItemName", c.name)
                    put("price", c.price)
                    put("quantity", c.qty)
                    put("isPrinted", true)
                }
                put("note", "")
            })
        }
        // Deposit surcharge line: the rate as price times the deposit units, matching charge.
        if (t.depCount > 0) items.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("menuItemId", "deposit_surcharge"); put("menuItemName", "Pfand")
            put("price", deposit); put("quantity", t.depCount); put("isPrinted", true); put("note", "")
        })
        if (pfandBack > 0) items.put(JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("menuItemId", "deposit_return"); put("menuItemName", "Pfand zurück")
            put("price", -deposit); put("quantity", pfandBack); put("isPrinted", true); put("note", "")
        })
        // A negative tip becomes 0, and the result is rounded to cents.
        val tp = r2(maxOf(0.0, tip))
        // Speichern zuerst; nur bei Erfolg weitermachen, sonst eindeutig melden.
        val newId = try { Api.sendCashSale(lic, name, items, t.total, tp) }
            catch (e: Exception) { return "Speichern fehlgeschlagen – Verbindung prüfen. Der Verkauf wurde NICHT gespeichert." }
        // Bon drucken — nach Erfolg, robust: Fehler nur melden, nie crashen.
        val warn = try { printSale(name, cart.toList(), t) } catch (e: Exception) { "Bon konnte nicht gedruckt werden." }
        try {
            dayTotal = r2(dayTotal + t.total); dayCount += 1
            dayTip = r2(dayTip + tp)
            lastTotal = t.total
            // Ohne Netz landete der Verkauf im Offline-Puffer → als offline gespeichert
            // melden statt „✓“.
            val queued = OfflineQueue.lastQueued
            if (Printers.kasseDigital && t.total > 0 && !queued) qrOrderId = newId
            reset()
            // The menu is reloaded after the cart is cleared.
            load(lic)
            toast = (if (queued) "⏳ Offline gespeichert – wird automatisch gesendet"
                    else if (tp > 0) "✓ Verkauf gespeichert · Trinkgeld " + euro(tp)
                    else "✓ Verkauf gespeichert") + (if (warn != null) " · $warn" else "")
            return null
        } catch (e: Exception) {
            return "Speichern fehlgeschlagen – Verbindung prüfen. Der Verkauf wurde NICHT gespeichert."
        }
    }

    suspend fun loadArchive(lic: License, name: String) {
        try {
            val since = startOfDay(if (archiveWeek) 6 else 0)
            val l = Api.loadKasseSales(lic.pin, name, since, true).map { parseOrder(it) }
            // The archive list is replaced only when the load succeeds; on failure the old entries
            // stay and archiveErr is set.
            archive.clear(); archive.addAll(l)
            archiveErr = ""
        } catch (e: Exception) {
            archiveErr = "Archiv konnte nicht geladen werden (Verbindung?)."
        }
    }

    suspend fun cancelSale(lic: License, id: String): String? = try {
        Api.patchOrder(lic.pin, id, JSONObject().apply {
            // Cancels the whole sale by setting its status; returns null on success.
            put("status", "storniert"); put("cancelledBy", "terminal")
        })
        null
    } catch (e: Exception) { "Stornieren fehlgeschlagen (Verbindung?)." }

    // Teilstorno eines Verkaufs: je Artikel die gewählte Menge (höchstens netto) in einem PATCH
    // gegenbuchen, Pfand nur bei Pfand-Artikeln. null = ok, sonst Meldung.
    suspend fun cancelPart(lic: License, o: TOrder, qty: Map<String, Int>): String? = try {
        // Deposit-bearing item ids come from the current menu, so only those items have their
        // deposit reversed.
        Storno.runChosen(lic, o, qty, menu.filter { it.hasDeposit }.map { it.id }.toSet(), "terminal")
        null
    } catch (e: Exception) {
        Storno.errorText(e)
    }

    // Runde Beträge als Vorschläge (Ganz-€, höchstens 4).
    fun machSuggestions(total: Double): List<Int> {
        // Example: total 12.30 gives c1 13, c2 14 (13 is odd), c3 (14/5+1)*5 = 15 and c4 20. A
        // whole total such as 14.00 starts at 15, and the 1e-9 keeps a value just below a whole
        // number from flooring one too low.
        val c1 = kotlin.math.floor(total + 1e-9).toInt() + 1
        val c2 = if (c1 % 2 == 0) c1 + 2 else c1 + 1
        val c3 = (c2 / 5 + 1) * 5
        val c4 = c3 + 5
        return listOf(c1, c2, c3, c4).distinct().take(4)
    }

    // Vorschläge für „Gegeben“: nächster 5er-Betrag + größere Scheine/Münzen.
    fun givenSuggestions(need: Double): List<Double> {
        val out = ArrayList<Double>()
        // Example: need 12.30 gives nf 15, then the notes 20, 50, 100 and 200, which makes five
        // entries. For need 15.00, nf is not greater than need, so 15 itself is not offered.
        val nf = Math.ceil(need / 5) * 5
        if (nf > need) out.add(nf)
        for (d in listOf(1, 2, 5, 10, 20, 50, 100, 200)) {
            if (d >= need && !out.contains(d.toDouble()) && out.size < 5) out.add(d.toDouble())
        }
        // Sorting is needed because nf can exceed a denomination added later; need 1.5 first adds
        // 5 and then 2.
        out.sort()
        return out
    }
}

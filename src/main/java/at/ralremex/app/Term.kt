/*
 * Keeps the terminal's Compose-observable state (open orders, archive, accounts, UI flags) in one
 * singleton and runs every server action against it. Each loader fetches through Api, parses the
 * result, replaces its list in one step, and sets an error string on failure instead of throwing.
 * mark does the core work: it fetches the order again, prints matching printable items in slips
 * grouped by category, then writes the isPrinted flags back and may move the status to "printed".
 * The other actions combine mark and patch. Each returns null on success or a user-facing message.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Date

import org.json.JSONObject

object Term {
    val orders = mutableStateListOf<TOrder>()
    var selId by mutableStateOf<String?>(null)
    var tab by mutableStateOf(0)
    var err by mutableStateOf("")
    var info by mutableStateOf("")
    var busy by mutableStateOf(false)

    // Artikel-ID → Kategorie (aus dem geladenen Menü)
    var cats: Map<String, String> = emptyMap()

    /**
     * Any ID missing from cats falls into "Sonstige", and that covers every item until loadCats
     * has succeeded.
     */
    fun catOf(menuItemId: String): String =
        cats[menuItemId] ?: "Sonstige"

    /**
     * A failure is swallowed and cats keeps its previous map.
     */
    suspend fun loadCats(pin: String) {
        try {
            val m = Api.loadMenu(pin)
            cats = m.associate { it.id to it.category }
        } catch (e: Exception) {
        }
    }

    // ── Synchronisierung ──
    suspend fun reload(lic: License) {
        try {
            val arr = Api.loadOrders(lic.pin, false)
            // Orders are sorted oldest first, and the list is built in full before the clear, so a
            // failed fetch or parse leaves the shown orders as they were.
            val fresh = arr.map { parseOrder(it) }.sortedBy { it.ts.time }
            orders.clear()
            orders.addAll(fresh)
            err = ""
        } catch (e: Exception) {
            err = "Keine Verbindung – Anzeige nicht aktuell."
        }
    }

    /** Nur die offenen Konten vormerken. */
    var openAccIds by mutableStateOf<Set<String>>(emptySet())
    var accLoaded by mutableStateOf(false)

    /**
     * Refreshes only the open-ID set and the loaded flag and leaves accounts and accOrders alone;
     * errors are ignored and the previous set stays.
     */
    suspend fun reloadAccountsLight(lic: License) {
        try {
            val accs = Api.loadAccounts(lic.pin).map { parseAccount(it) }
            openAccIds = accs.filter { it.open }.map { it.id }.toSet()
            accLoaded = true
        } catch (e: Exception) {
        }
    }

    /** Druckt die passenden Posten und markiert sie als gedruckt. */
    suspend fun mark(lic: License, orderId: String, print: Boolean,
                     pred: (TItem) -> Boolean): String? {
        // The order is fetched again rather than taken from the cached list, so print decisions
        // use the server's current item state.
        val fresh = try { Api.getOrder(lic.pin, orderId) }
            catch (e: Exception) { return "Keine Verbindung." }
        val o = parseOrder(fresh)
        val todo = o.items.filter { it.printable && pred(it) }
        // When no item matches, the result is null, which counts as success.
        if (todo.isEmpty()) return null

        val done = mutableListOf<Int>()
        var problem: String? = null
        // With print false, every matching item is only marked.
        if (!print) {
            done.addAll(todo.map { it.idx })
        } else {
            // kategorieweise drucken
            val byCat = todo.groupBy { catOf(it.menuItemId) }.toSortedMap()
            for ((cat, list) in byCat) {
                // A category without a target printer counts as done, so its items are marked
                // printed with no slip.
                if (Printers.targetsFor(cat).isEmpty()) {
                    done.addAll(list.map { it.idx })
                    continue
                }
                val ok = Printers.printSlip(o.table, o.waiter, cat,
                    list.map { SlipLine(it.qty, it.name, it.note) })
                // The first failed category ends the loop. Categories printed before it stay in
                // done and are still saved; later ones stay unprinted, and the message is returned
                // after the save.
                if (!ok) {
                    problem = "Kein Drucker für „$cat“ bereit – " +
                              "dafür wurde nichts gedruckt (Druckerverwaltung prüfen)."
                    break
                }
                done.addAll(list.map { it.idx })
            }
        }
        if (done.isNotEmpty()) {
            // The fetched items array is edited in place, and each idx in done is used as a
            // position in it, so idx must match the array order.
            val items = fresh.getJSONArray("items")
            for (i in done) items.getJSONObject(i).put("isPrinted", true)
            // allDone stays true only if every item counts as printed after the skip rules. For
            // example, one storno line plus one freshly printed item gives status "printed".
            var allDone = true
            for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                val mid = it.optString("menuItemId")
                val qty = it.optInt("quantity", 0)
                // Stornos, Pfand und leere Posten gelten als gedruckt
                val skip = it.optBoolean("isStorno", false) || mid.startsWith("storno_") ||
                           isDep(mid) || qty <= 0
                if (skip) it.put("isPrinted", true)
                if (!it.optBoolean("isPrinted", false)) allDone = false
            }
            val body = JSONObject()
            body.put("items", items)
            // The status moves to "printed" only from "open", so no other status is overwritten.
            if (allDone && fresh.optString("status") == "open") body.put("status", "printed")
            try {
                // The whole items array is sent back, replacing the server's items with the
                // fetched copy plus the new flags.
                Api.patchOrder(lic.pin, orderId, body)
            } catch (e: Exception) {
                // gedruckt, aber nicht gespeichert — ein erneuter Lauf würde doppelt drucken
                return "Gedruckt, aber nicht gespeichert (Verbindung?). " +
                       "Bitte prüfen, sonst wird doppelt gedruckt."
            }
        }
        return problem
    }

    // Markiert denselben Artikel in allen offenen Bestellungen.
    suspend fun markItemEverywhere(lic: License, menuItemId: String): String? {
        // Targets come from the cached list, so orders that reload has not picked up yet are not
        // reached.
        val targets = orders
            .filter { it.status == "open" || it.status == "printed" }
            .filter { o -> o.items.any { it.printable && it.menuItemId == menuItemId } }
        // Printer readiness is checked once for the whole run; if no printer is ready, items are
        // only marked.
        val doPrint = Printers.anyReady()
        for (o in targets) {
            // The loop stops at the first order that returns a message, and later orders are left
            // untouched.
            mark(lic, o.id, doPrint) { it.menuItemId == menuItemId }?.let { return it }
        }
        return null
    }

    // ── Aktionen ──
    suspend fun archivePaid(lic: License, orderId: String): String? {
        // Remaining items are printed and marked first; if that returns a message, the order is
        // not archived.
        mark(lic, orderId, Printers.anyReady()) { true }?.let { return it }
        return patch(lic, orderId) {
            it.put("status", "paid"); it.put("isArchived", true)
        }
    }

    /** Nachdruck: druckt die noch ungedruckten Posten und markiert sie. */
    suspend fun print(lic: License, orderId: String): String? = mark(lic, orderId, true) { true }

    suspend fun cancel(lic: License, orderId: String): String? =
        patch(lic, orderId) {
            it.put("status", "storniert"); it.put("cancelledBy", "terminal")
            it.put("isArchived", true)
        }

    suspend fun archiveOnly(lic: License, orderId: String): String? =
        patch(lic, orderId) { it.put("isArchived", true) }

    /**
     * Only the fields set by fill are patched.
     */
    private suspend fun patch(lic: License, id: String,
                              fill: (JSONObject) -> Unit): String? {
        val b = JSONObject(); fill(b)
        try {
            Api.patchOrder(lic.pin, id, b)
        } catch (e: Exception) {
            return "Speichern fehlgeschlagen (Verbindung?)."
        }
        return null
    }

    // ── Archiv ──
    val archive = mutableStateListOf<TOrder>()
    /**
     * The number of days back that startOfDay turns into the archive's start time.
     */
    var archiveDays by mutableStateOf(0)
    var archiveErr by mutableStateOf("")

    suspend fun loadArchive(lic: License) {
        try {
            val arr = Api.loadArchive(lic.pin, startOfDay(archiveDays))
            archive.clear(); archive.addAll(arr.map { parseOrder(it) })
            archiveErr = ""
        } catch (e: Exception) {
            archiveErr = "Archiv konnte nicht geladen werden (Verbindung?)."
        }
    }

    // ── Konten ──
    val accounts = mutableStateListOf<TAccount>()
    val accOrders = mutableStateListOf<TOrder>()
    var accErr by mutableStateOf("")

    suspend fun loadAccounts(lic: License) {
        try {
            // Both requests must succeed before either list is replaced, which keeps accounts and
            // accOrders consistent with each other.
            val accsParsed = Api.loadAccounts(lic.pin).map { parseAccount(it) }
            val ordersParsed = Api.loadAccountOrders(lic.pin).map { parseOrder(it) }
            accounts.clear(); accounts.addAll(accsParsed)
            accOrders.clear(); accOrders.addAll(ordersParsed)
            openAccIds = accsParsed.filter { it.open }.map { it.id }.toSet()
            accLoaded = true
            accErr = ""
        } catch (e: Exception) {
            accErr = "Konten konnten nicht geladen werden (Verbindung?)."
        }
    }

    /**
     * Sums the cached account orders and gives 0.0 for an unknown ID or before loading.
     */
    fun accountSum(accId: String): Double =
        accOrders.filter { it.accId == accId }.sumOf { it.total }

    suspend fun settle(lic: License, acc: TAccount, amount: Double,
                       method: String, by: String, note: String): String? {
        val b = JSONObject().apply {
            put("status", "settled")
            put("settledAt", Api.pbString(Date()))
            // Rounds to cents: 12.3456 becomes 1234.56, rounds to 1235, and is stored as 12.35.
            put("settledAmount", Math.round(amount * 100) / 100.0)
            put("settledMethod", method)
            // The settling person is kept only for method "bar"; for other methods it is stored
            // empty.
            put("settledBy", if (method == "bar") by else "")
            put("settledNote", note)
        }
        try {
            Api.patchAccount(lic.pin, acc.id, b)
            // loadAccounts catches its own errors, so a failed refresh sets accErr but does not
            // make settle return a message.
            loadAccounts(lic)
        } catch (e: Exception) {
            return "Speichern fehlgeschlagen (Verbindung?)."
        }
        return null
    }

    /** Gesamtbon eines abgerechneten Kontos erneut drucken. */
    suspend fun resendAccount(lic: License, acc: TAccount): String? {
        // Items flagged sonder are listed at price 0.0.
        val lines = KontoExp.ordersOf(acc, accOrders).flatMap { it.items }
            .map { GLine(it.qty, it.name, if (it.sonder) 0.0 else it.price) }
        // Uses the current time when the account has no settledAt.
        return if (Printers.printGesamt("KONTO " + acc.name, acc.settledAt ?: Date(), lines, acc.settledAmount)) null
        else "Beleg konnte nicht gedruckt werden (Drucker prüfen)."
    }

    suspend fun reopen(lic: License, acc: TAccount): String? {
        val b = JSONObject().apply {
            // Clears every field that settle sets and sets the status back to "open".
            put("status", "open"); put("settledAt", ""); put("settledAmount", 0)
            put("settledMethod", ""); put("settledBy", ""); put("settledNote", "")
        }
        try {
            Api.patchAccount(lic.pin, acc.id, b)
            loadAccounts(lic)
        } catch (e: Exception) {
            return "Speichern fehlgeschlagen (Verbindung?)."
        }
        return null
    }
}

/*
 * Runs a background polling loop that prints new order positions as kitchen slips and then flags
 * them as printed on the server. `start` connects the saved printers, starts `HubService` and
 * loads the menu and club name. In "only new" mode it also puts the currently open positions into
 * `ignored`. Each tick, `cycle` loads the orders and `process` groups the unprinted positions by
 * menu category, printing one slip per category; `markPrinted` then patches the server copy. The
 * Compose state fields and `log` expose progress to the UI, and `stop` cancels the loop and stops
 * the service.
 */
package at.ralremex.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.Date
import java.util.TreeMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Druck-Hub: pollt Bestellungen, druckt neue Positionen, markiert sie als gedruckt. */
object Hub {
    var running by mutableStateOf(false)
        private set
    var statusText by mutableStateOf("Gestoppt")
        private set
    var lastError by mutableStateOf("")
        private set
    var slipCount by mutableStateOf(0)
        private set
    /**
     * Newest entry first at index 0; `process` trims it to 60 entries.
     */
    val log = mutableStateListOf<HubLogEntry>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    // Synchronized: a stopped job may still be finishing a step on a worker thread when start clears them.
    private val sent: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val ignored: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Keys have the form "orderId|category", so one failing category of one order produces one log
     * entry until it prints successfully.
     */
    private val failedLogged: MutableSet<String> = Collections.synchronizedSet(HashSet()) // pro Kategorie-Cluster nur EINMAL loggen
    /**
     * Maps `menuItemId` to a print category; it is reloaded at start and on every tick where `tick
     * % 10 == 9`.
     */
    private var menu: List<MenuItem> = emptyList()

    // Pfand-Positionen; werden nicht als Storno gewertet
    private fun isDeposit(mid: String?) = mid == "deposit_surcharge" || mid == "deposit_return"
    /**
     * Example: quantity -1 with `menuItemId` "deposit_return" is not a storno, while quantity -1
     * with "beer" is.
     */
    private fun isStorno(it: JSONObject): Boolean {
        val mid = it.optString("menuItemId")
        if (it.optBoolean("isStorno") || mid.startsWith("storno_")) return true
        // Soft-Delete-Semantik: quantity<0 = storniert – aber Pfand ist davon ausgenommen
        if (it.optInt("quantity", 0) < 0 && !isDeposit(mid)) return true
        return false
    }
    /**
     * Because the quantity is part of the key, a position whose quantity changes at the same index
     * counts as new and prints again; example key "42|3|beer|2".
     */
    private fun key(order: JSONObject, i: Int): String {
        val it = order.getJSONArray("items").getJSONObject(i)
        return "${order.optString("id")}|$i|${it.optString("menuItemId")}|${it.optInt("quantity")}"
    }

    /** Druckpflichtige, noch ungedruckte, gültige Positionen. */
    private fun printable(order: JSONObject): List<Int> {
        // Returns indices into `items`, not the items themselves, so callers can build keys; the
        // quantity check already drops negative (storno) quantities.
        val items = order.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Int>()
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            if (it.optBoolean("isPrinted")) continue
            if (it.optInt("quantity", 0) <= 0) continue
            if (isStorno(it)) continue
            if (isDeposit(it.optString("menuItemId"))) continue
            out.add(i)
        }
        return out
    }

    /**
     * Cancelled, archived and cash-register orders are never printed or patched.
     */
    private fun eligible(o: JSONObject): Boolean =
        o.optString("status") != "storniert" && !o.optBoolean("isArchived") && !o.optBoolean("isCashRegisterOrder")

    fun start(context: Context, license: License) {
        // A second `start` while the loop runs does nothing.
        if (job?.isActive == true) return
        // After a restart nothing counts as sent, so positions the server still shows as unprinted
        // will print again unless "only new" mode ignores them.
        sent.clear(); ignored.clear(); failedLogged.clear()
        running = true; statusText = "Startet …"; lastError = ""
        Printers.connectSaved()
        ContextCompat.startForegroundService(context, Intent(context, HubService::class.java))
        // Read once per start; changing the setting takes effect only after a restart.
        val backlog = Printers.printBacklog
        job = scope.launch {
            // Nur bei "nur neue" wird der Bestand als "schon ge-druckt" gemerkt.
            // Bei "Backlog" stehen alle ungedruckten beim ersten Zyklus in der Warteschlange.
            var ok = try {
                menu = Api.loadMenu(license.pin)
                Printers.clubName = Api.loadClubName(license)
                if (!backlog) ignoreExisting(license)
                true
            } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
            if (!ok) lastError = "Start: keine Verbindung zum Server – es wird weiter versucht."
            var tick = 0
            while (isActive) {
                // A failed cycle only updates the status. The loop keeps polling. After a failed
                // start, each cycle first does what the start missed: in "only new" mode it notes the
                // existing positions, and it loads the menu and club name as on tick 9.
                try {
                    if (!ok && !backlog) ignoreExisting(license)
                    // Passing 9 forces the menu and club-name reload in `cycle`, because 9 % 10 ==
                    // 9; after that, ticks 9, 19, 29 … reload, about every 30 s at `POLL_MS`.
                    cycle(license, if (ok) tick else 9); ok = true
                } catch (e: CancellationException) { throw e } catch (e: Exception) { statusText = "Keine Verbindung – wartet" }
                tick++
                delay(POLL_MS)
            }
        }
    }

    /**
     * Uses the same `printable` filter and `key` as `process`, so exactly the positions that would
     * print now are skipped.
     */
    private suspend fun ignoreExisting(license: License) =
        Api.loadOrders(license.pin, false).filter(::eligible).forEach { o -> printable(o).forEach { i -> ignored.add(key(o, i)) } }

    fun stop(context: Context) {
        // Only the collected state is reset here; `sent` and `ignored` keep their contents until
        // the next `start` clears them.
        job?.cancel(); job = null; running = false; statusText = "Gestoppt"
        context.stopService(Intent(context, HubService::class.java))
    }

    private suspend fun cycle(license: License, tick: Int) {
        if (tick % 10 == 9) { menu = Api.loadMenu(license.pin); Printers.clubName = Api.loadClubName(license) }
        Printers.connectSaved()
        // Without a ready printer, orders are not even loaded, so pending positions simply wait
        // for a later tick.
        if (!Printers.anyReady()) { statusText = "Kein Drucker bereit – wartet"; return }
        val orders = Api.loadOrders(license.pin, false)
        statusText = "Läuft"
        for (o in orders) {
            if (!eligible(o)) continue
            process(license, o)
        }
    }

    private suspend fun process(license: License, order: JSONObject) {
        val items = order.getJSONArray("items"); val table = order.optInt("tableNumber"); val waiter = order.optString("waiterName")
        val todo = printable(order)
        // nach Print-Cluster gruppieren
        val byCat = TreeMap<String, MutableList<Int>>()
        for (i in todo) {
            val k = key(order, i)
            // Skips positions ignored at start or already printed in an earlier cycle whose server
            // patch has not yet shown up.
            if (k in ignored || k in sent) continue
            val mid = items.getJSONObject(i).optString("menuItemId")
            val cat = menu.firstOrNull { it.id == mid }?.category ?: "Sonstige"
            byCat.getOrPut(cat) { mutableListOf() }.add(i)
        }
        for ((cat, idxs) in byCat) {
            val lines = idxs.map { i -> val it = items.getJSONObject(i); SlipLine(it.optInt("quantity"), it.optString("menuItemName"), it.optString("note")) }
            val ok = Printers.printSlip(table, waiter, cat, lines)
            val failKey = "${order.optString("id")}|$cat"
            // Fehlgeschlagene Versuche NUR EINMAL im Log (sonst spamt der 3-Sek-Takt das Log zu)
            if (ok || failKey !in failedLogged) {
                log.add(0, HubLogEntry(Date(), table, waiter, cat, lines, ok))
                while (log.size > 60) log.removeAt(log.size - 1)
            }
            if (ok) {
                failedLogged.remove(failKey)
                slipCount++
                idxs.forEach { sent.add(key(order, it)) }
            } else {
                failedLogged.add(failKey)
                lastError = "Kein Drucker für „$cat“ (Tisch $table) – Station zuweisen."
            }
        }
        // Erfolgreich gedruckte Positionen als gedruckt am Server markieren
        val sentNow = todo.filter { key(order, it) in sent }
        if (sentNow.isEmpty()) return
        markPrinted(license, order, sentNow)
    }

    private suspend fun markPrinted(license: License, old: JSONObject, indices: List<Int>) {
        val id = old.optString("id")
        // Works on the current server copy. A position is flagged only if the same index still has
        // the same `menuItemId` and quantity, so items edited since the poll stay unprinted.
        val fresh = try { Api.getOrder(license.pin, id) } catch (e: Exception) { return }
        val items = fresh.optJSONArray("items") ?: return
        val oldItems = old.getJSONArray("items")
        var changed = false
        for (i in indices) {
            if (i >= items.length()) continue
            val o = oldItems.getJSONObject(i); val c = items.getJSONObject(i)
            if (c.optString("menuItemId") == o.optString("menuItemId") && c.optInt("quantity") == o.optInt("quantity")
                && !c.optBoolean("isPrinted")) { c.put("isPrinted", true); changed = true }
        }
        // Nicht druckpflichtige Positionen (Storno, Pfand, Menge <= 0) als bereits gedruckt markieren
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            if (it.optBoolean("isPrinted")) continue
            val mid = it.optString("menuItemId")
            if (isStorno(it) || isDeposit(mid) || it.optInt("quantity", 0) <= 0) { it.put("isPrinted", true); changed = true }
        }
        // Nothing is sent when no flag changed.
        if (!changed) return
        var allPrinted = true
        for (i in 0 until items.length()) if (!items.getJSONObject(i).optBoolean("isPrinted")) allPrinted = false
        var status = fresh.optString("status")
        var archived = fresh.optBoolean("isArchived")
        // Example: status "open" and every item flagged gives "printed"; any unflagged item leaves
        // "open".
        if (status == "open" && allPrinted) status = "printed"
        // With auto-archive, a fully printed non-cancelled order is set to "paid" and archived,
        // overriding the previous step.
        if (Printers.autoArchive && allPrinted && status != "storniert") { status = "paid"; archived = true }
        // Sends the whole items array with the updated flags along with status and archive state.
        val body = JSONObject().apply { put("items", items); put("status", status); put("isArchived", archived) }
        try { Api.patchOrder(license.pin, id, body) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { lastError = "Bestellung konnte nicht als gedruckt gespeichert werden (wird erneut versucht)." }
    }

    /**
     * Prints the logged slip again without touching `sent`, `slipCount` or `log`.
     */
    suspend fun reprint(e: HubLogEntry) {
        val ok = Printers.printSlip(e.table, e.waiter, e.category, e.lines)
        if (!ok) lastError = "Nachdruck nicht möglich: kein Drucker für „${e.category}“."
    }

    /**
     * Delay between polling ticks in milliseconds.
     */
    private const val POLL_MS = 3000L
}

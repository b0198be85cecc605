/*
 * Holds Compose-observable state for one order detail view and the waiter's own recent order list,
 * in a single shared object that composables read and recompose on. open() must run before the
 * detail is shown, since it resets every per-order flag. loadMine fills the list from the API, and
 * refresh re-fetches the shown order. saveTip and cancelOrder send PATCHes and report failure as a
 * returned text rather than throwing.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// ============================================================
// BESTELL-DETAIL
// ============================================================
object Kl {
    var order by mutableStateOf<TOrder?>(null)
    var fromList by mutableStateOf(false)   // Bestell-Detail aus eigener Liste geoeffnet
    var cancelled by mutableStateOf(false)
    var editOpen by mutableStateOf(false)
    var err by mutableStateOf("")
    var busy by mutableStateOf(false)
    var digital by mutableStateOf(false)
    val stg = mutableStateMapOf<String, Int>()
    var split by mutableStateOf<SplitState?>(null)

    val mine = mutableStateListOf<TOrder>()   // Liste eigener offener Bestellungen
    var mineLoaded by mutableStateOf(false)   // wurde „Meine Bestellungen“ schon geladen?
    var mineErr by mutableStateOf("")       // sichtbarer Ladefehler (statt stiller leerer Liste)

    fun open(o: TOrder, list: Boolean) {
        order = o; fromList = list
        cancelled = false; editOpen = false; err = ""; busy = false
        stg.clear()
        // Split state is restored only for an order with nsplit of at least 2 and an empty accId.
        // For example, nsplit 3 restores it, while nsplit 1 or a set accId leaves split null.
        split = if (o.nsplit >= 2 && o.accId.isEmpty()) Spl.restore(o) else null
    }

    // Liste eigener offener Bestellungen
    suspend fun loadMine(lic: License, name: String) {
        try {
            // 43,200,000 ms is 12 hours, so orders older than that are dropped from the list.
            val since = System.currentTimeMillis() - 43_200_000L    // 12h-Fenster
            val raw = Api.loadOrders(lic.pin, false)
            val list = raw.map { parseOrder(it) }
                .filter { it.waiter == name && !it.cash && (it.status == "open" || it.status == "printed") && it.ts.time >= since }
                .sortedByDescending { it.ts.time }
            // The list is replaced only after parsing and filtering succeed, so on an exception
            // the previous entries stay visible next to mineErr.
            mine.clear()
            mine.addAll(list)
            mineErr = ""
            mineLoaded = true
        } catch (e: Exception) {
            mineErr = "Keine Verbindung – Anzeige nicht aktuell."
            // Marking the list as loaded lets the UI show the error instead of waiting forever.
            mineLoaded = true                        // auch bei Fehler „geladen“
        }
    }

    // Einzel-GET der offenen Bestellung, ersetzt die angezeigte.
    suspend fun refresh(lic: License) {
        // Does nothing when no order is open. Exceptions from getOrder are not caught here and
        // reach the caller.
        val o = order ?: return
        val j = Api.getOrder(lic.pin, o.id)
        order = parseOrder(j)
    }

    // PATCH {tipAmount}; Offline -> Queue.
    // Rueckgabe: null = ok/gespeichert, sonst Fehlertext.
    suspend fun saveTip(lic: License, id: String, tip: Double): String? {
        // A tip of zero or less sends nothing and still counts as success.
        if (tip <= 0.0) return null
        val fields = JSONObject().put("tipAmount", r2(tip))
        // When patchQueued returns true, the direct PATCH is skipped and the tip counts as saved.
        if (OfflineQueue.patchQueued(id, fields)) return null
        try { Api.patchOrder(lic.pin, id, fields); return null }
        catch (e: Exception) { return "Trinkgeld konnte nicht gespeichert werden (Verbindung?)." }
    }

    // Rueckgabe: null = ok, sonst Fehlertext.
    suspend fun cancelOrder(lic: License, id: String): String? {
        try {
            // Unlike saveTip, cancelling has no queue path, so any connection failure returns the
            // error text.
            val fields = JSONObject().put("status", "storniert").put("cancelledBy", "kellner")
            Api.patchOrder(lic.pin, id, fields)
            return null
        } catch (e: Exception) {
            return "Stornieren fehlgeschlagen (Verbindung?)."
        }
    }
}

package at.ralremex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Persistente Offline-Warteschlange für Bestell-POSTs. */
object OfflineQueue {
    /**
     * Null until init. Until then read yields an empty array and write stores nothing.
     */
    private var prefs: SharedPreferences? = null
    private val lock = Any()
    var count by mutableStateOf(0)
    /** Anzahl Bons, die der Server beim letzten Flush ablehnte. */
    var failed by mutableStateOf(0)
    /** True, wenn der Bon gerade in den Handy-Offline-Puffer ging statt auf dem Server
     *  zu landen. */
    var lastQueued: Boolean = false

    fun init(context: Context) {
        prefs = context.getSharedPreferences("ralremex_queue", Context.MODE_PRIVATE)
        // Restores the count from entries persisted before the app restarted.
        count = read().length()
    }

    private fun read(): JSONArray = try {
        // Unparseable stored text falls back to an empty queue instead of crashing.
        JSONArray(prefs?.getString("q", "[]") ?: "[]")
    } catch (e: Exception) { JSONArray() }

    private fun write(a: JSONArray) {
        prefs?.edit()?.putString("q", a.toString())?.apply()
        count = a.length()
    }

    /** Hängt einen Bon samt PIN an den Puffer an. */
    fun enqueue(pin: String, body: JSONObject) {
        synchronized(lock) {
            val a = read()
            a.put(JSONObject().put("pin", pin).put("body", body))
            write(a)
        }
    }

    /** Liegt ein Bon mit dieser Id im Puffer? */
    fun isQueued(id: String): Boolean = synchronized(lock) {
        read().let { a -> (0 until a.length()).any { a.getJSONObject(it).getJSONObject("body").optString("id") == id } }
    }

    /** Schreibt die Felder in alle gepufferten Bons mit dieser Id.
     *  Rückgabe: wurde mindestens ein Bon getroffen? */
    fun patchQueued(id: String, fields: JSONObject): Boolean = synchronized(lock) {
        val a = read()
        var hit = false
        for (i in 0 until a.length()) {
            val b = a.getJSONObject(i).getJSONObject("body")
            if (b.optString("id") == id) {
                val k = fields.keys(); while (k.hasNext()) { val key = k.next(); b.put(key, fields.get(key)) }
                hit = true
            }
        }
        if (hit) write(a)
        hit
    }

    /** Versucht zu senden; puffert bei Netzfehler. Rückgabe: sofort gesendet?
     *  @throws ApiError der Server lehnte den Bon ab. */
    suspend fun post(pin: String, body: JSONObject): Boolean {
        // Reset on every call, so a successful send never reports an earlier queueing.
        lastQueued = false
        try { postNow(pin, body); return true }
        catch (e: IOException) { enqueue(pin, body); lastQueued = true; return false }
        // ApiError wird an den Aufrufer durchgereicht.
    }

    private suspend fun postNow(pin: String, body: JSONObject) {
        try {
            Api.request("POST", "/api/collections/orders/records", pin, body = body)
        } catch (e: ApiError) {
            // 400 kann heißen, dass der Bon mit dieser Id schon angelegt ist: nachsehen.
            if (e.status == 400) {
                val id = body.optString("id")
                // Without an id there is nothing to look up, so the rejection stands.
                if (id.isNotEmpty()) try {
                    // If an earlier POST reached the server but its reply was lost, the bon counts
                    // as sent rather than rejected.
                    Api.request("GET", "/api/collections/orders/records/$id", pin)
                    return  // Server hat ihn
                } catch (notFound: ApiError) { /* wirklich nicht da → die Ablehnung stimmt */ }
            }
            throw e
        }
    }

    /** Sendet die Warteschlange ab. Behält bei Netzfehler den offenen Rest. */
    suspend fun flush(): Int {
        var sent = 0
        var bad = 0
        // Only a snapshot is taken under the lock, so enqueue is not blocked while network calls
        // run.
        val items = synchronized(lock) { read() }
        if (items.length() == 0) { failed = 0; return 0 }
        val keep = mutableListOf<Int>()
        var offline = false
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            // After the first network error, the remaining entries are kept untried and in their
            // original order.
            if (offline) { keep.add(i); continue }
            try { postNow(it.getString("pin"), it.getJSONObject("body")); sent++ }
            catch (e: IOException) { offline = true; keep.add(i) }
            catch (e: ApiError) { keep.add(i); bad++ }  // abgelehnt: behalten und zählen
        }
        synchronized(lock) {
            // Während des Sendens neu eingereihte Einträge hinter den behaltenen anhängen.
            val cur = read()
            val fresh = mutableListOf<JSONObject>()
            // Entries past the snapshot length were appended by enqueue while sending was in
            // progress.
            for (i in items.length() until cur.length()) fresh.add(cur.getJSONObject(i))
            val a = JSONArray()
            // Kept entries are taken as they stand now, with what patchQueued wrote while sending.
            for (i in keep) a.put(cur.optJSONObject(i) ?: items.getJSONObject(i))
            for (it in fresh) a.put(it)
            write(a)
        }
        failed = bad
        return sent
    }
}

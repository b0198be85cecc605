/*
 * Keeps this device working during an outage, either as a LAN server for waiter devices or as a
 * client of another such device, and answers the app's collection-style API calls from local data
 * instead of the online backend. The cache method mirrors online GET answers for menu, waiter and
 * license records into SharedPreferences, and handle later serves them. Orders taken offline live
 * in a JSON array that is persisted to a file under one lock. While clientBase is set, handle
 * forwards order, menu and waiter calls to the other device's plain /api endpoints; otherwise
 * routeHttp answers those same endpoints for other devices from this device's state. init must run
 * first, and syncBack hands stored orders to OfflineQueue only after the mode has been left.
 */
package at.ralremex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Notfallmodus: Dieses Gerät dient im WLAN als Server für die Kellnergeräte
 * (Port 8787) oder verbindet sich als Client mit einem anderen Notfallgerät.
 * Lokal gespeicherte Bestellungen werden später über syncBack an die
 * Offline-Warteschlange übergeben.
 */
object Emergency {
    /**
     * connect appends this port when the entered address does not end in ':<digits>', and url()
     * always shows it.
     */
    const val PORT = 8787

    /**
     * These fields are backed by Compose state, so screens that read them recompose when they
     * change.
     */
    var serverRunning by mutableStateOf(false)
    var clientBase by mutableStateOf<String?>(null) // angeschlossen an anderes Handy
    /**
     * init and save keep this equal to orders.length(). It therefore counts cancelled orders too,
     * until syncBack removes them.
     */
    var pending by mutableStateOf(0)                // Anzahl lokal gespeicherter Bestellungen
    var message by mutableStateOf("")
    var addresses by mutableStateOf<List<String>>(emptyList())
    var connectedWaiters by mutableStateOf(0) // verschiedene Geräte, die den Server angefragt haben
    var receivedOrders by mutableStateOf(0)   // per HTTP empfangene Bestellungen
    /**
     * Uses the same first-address rule as url(), but without the port. It is '?' while no address
     * is known.
     */
    val address: String get() = addresses.firstOrNull() ?: "?"
    /**
     * init restores this from the stored 'licId', and cache sets it from the last segment of a
     * license GET path. buildFromClient and upsertLocal stamp it into orders.
     */
    var licenseId = ""

    /**
     * syncBack refuses to run while this is true.
     */
    val active: Boolean get() = serverRunning || clientBase != null

    private lateinit var prefs: SharedPreferences
    private lateinit var file: File
    private lateinit var appCtx: Context
    /**
     * Guards orders and the writes to its file. init, upsertLocal, cancelLocal, snapshot, local
     * ordersCall and syncBack all take it.
     */
    private val lock = Any()
    /**
     * Short limits for calls to the other device: 5 s to connect and 10 s to read, so an
     * unreachable host fails soon instead of holding an IO thread.
     */
    private val lan = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

    /**
     * Must run before handle, routeHttp or the server and client methods, because prefs, file and
     * appCtx are lateinit.
     */
    fun init(context: Context) {
        appCtx = context.applicationContext
        prefs = appCtx.getSharedPreferences("ralremex_emergency", Context.MODE_PRIVATE)
        file = File(appCtx.filesDir, "emergency_orders.json")
        synchronized(lock) {
            orders = try {
                // A missing file starts an empty list, and so does an unreadable one, because the
                // catch swallows the parse error.
                if (file.exists()) JSONArray(file.readText()) else JSONArray()
            } catch (_: Exception) { JSONArray() }
            pending = orders.length()
        }
        licenseId = prefs.getString("licId", "") ?: ""
    }

    /**
     * The in-memory order list. syncBack replaces the whole array, and every other method edits it
     * in place.
     */
    private var orders = JSONArray()

    // ---------- Cache (Speisekarte, Kellner, Lizenz) ----------
    private fun save() { try { file.writeText(orders.toString()) } catch (_: Exception) {} ; pending = orders.length() }

    /**
     * Only the page number and whether a filter is present form the key; the filter text and sort
     * do not. Example: waiters, with no page and a filter of 'isActive = true', gives
     * 'ec|/api/collections/waiters/records|1|f'.
     */
    private fun cacheKey(path: String, query: Map<String, String>): String {
        val page = query["page"] ?: "1"
        val filtered = query.containsKey("filter")
        return "ec|$path|$page|${if (filtered) "f" else "n"}"
    }

    /** Antworten vom online erreichbaren Server mitschneiden. */
    fun cache(method: String, path: String, query: Map<String, String>, r: JSONObject) {
        // Only GET answers are stored, and nothing is stored before init has set prefs.
        if (method != "GET" || !::prefs.isInitialized) return
        // Menu and waiter lists match by path suffix, and single license records match by the
        // '/licenses/records/' segment.
        if (path.endsWith("/menu/records") || path.endsWith("/waiters/records") ||
            path.contains("/licenses/records/")
        ) {
            prefs.edit().putString(cacheKey(path, query), r.toString()).apply()
        }
        // The id is the last path segment: '/api/collections/licenses/records/abc' gives 'abc'. It
        // is persisted so that init can restore it.
        if (path.contains("/licenses/records/")) licenseId = path.substringAfterLast("/")
        if (path.contains("/licenses/records/")) prefs.edit().putString("licId", licenseId).apply()
    }

    private fun cached(path: String, query: Map<String, String>): JSONObject? {
        // A stored value that fails to parse returns null at once, without trying the fallback.
        prefs.getString(cacheKey(path, query), null)?.let { return try { JSONObject(it) } catch (_: Exception) { null } }
        // Fallback: gefilterte gegen ungefilterte Liste.
        val q2 = HashMap(query)
        // Flips the filter flag: a filtered request falls back to the unfiltered entry, and the
        // reverse. The value 'x' is irrelevant, because cacheKey only checks whether the key is
        // present.
        if (q2.containsKey("filter")) q2.remove("filter") else q2["filter"] = "x"
        prefs.getString(cacheKey(path, q2), null)?.let { return try { JSONObject(it) } catch (_: Exception) { null } }
        return null
    }

    /**
     * startServer requires this. Because of the fallback in cached, a stored filtered page 1 also
     * counts.
     */
    fun hasMenuCache(): Boolean =
        cached("/api/collections/menu/records", mapOf("page" to "1")) != null

    /**
     * Reads only page 1. An entry that is missing or has no items gives an empty array.
     */
    private fun menuItems(): JSONArray {
        val r = cached("/api/collections/menu/records", mapOf("page" to "1"))
        return r?.optJSONArray("items") ?: JSONArray()
    }

    private fun waiterItems(): JSONArray {
        // Asks for the filtered key and then drops entries whose isActive is false. An unfiltered
        // fallback list is therefore reduced the same way, and a missing flag counts as active.
        val r = cached("/api/collections/waiters/records", mapOf("page" to "1", "filter" to "isActive = true")) ?: return JSONArray()
        val out = JSONArray(); val a = r.optJSONArray("items") ?: return out
        for (i in 0 until a.length()) { val w = a.getJSONObject(i); if (w.optBoolean("isActive", true)) out.put(w) }
        return out
    }

    /**
     * Applies fn in place to every item of every cached menu page, whatever its page number or
     * filter flag, and writes each page back. A page that fails is skipped.
     */
    private fun updateMenuCache(fn: (JSONObject) -> Unit) {
        for (k in prefs.all.keys.filter { it.startsWith("ec|/api/collections/menu/records|") }) {
            try {
                val r = JSONObject(prefs.getString(k, "{}") ?: "{}")
                val a = r.optJSONArray("items") ?: continue
                for (i in 0 until a.length()) fn(a.getJSONObject(i))
                prefs.edit().putString(k, r.toString()).apply()
            } catch (_: Exception) {}
        }
    }

    /**
     * Sums the positive quantities per menuItemId, skipping lines where Storno.isStorno or
     * Storno.isDep is true. It then adds each sum to soldCount in all cached menu pages. Example:
     * lines for item A with quantities 2 and 1 add 3 to A.
     */
    private fun bumpSold(items: JSONArray?) {
        if (items == null) return
        val add = HashMap<String, Int>()
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val q = it.optInt("quantity")
            if (q > 0 && !at.ralremex.app.Storno.isStorno(it)
                && !at.ralremex.app.Storno.isDep(it.optString("menuItemId"))) add[it.optString("menuItemId")] = (add[it.optString("menuItemId")] ?: 0) + q
        }
        if (add.isEmpty()) return
        updateMenuCache { m -> add[m.optString("id")]?.let { m.put("soldCount", m.optInt("soldCount") + it) } }
    }

    // ---------- Lokale Bons (für eigene Kellnergeräte) ----------
    private fun findIdx(id: String): Int {
        // Linear search by id that returns -1 when the id is absent. Callers hold lock.
        for (i in 0 until orders.length()) if (orders.getJSONObject(i).optString("id") == id) return i
        return -1
    }

    /**
     * Builds a full order record from a waiter device's payload. Each line is copied and given
     * defaults. The total sums price times quantity over lines that are not Sonderbon and have a
     * positive quantity. Example: 3.5 x 2 plus a Sonderbon 5 x 1 gives r2(7.0).
     */
    private fun buildFromClient(j: JSONObject): JSONObject {
        val items = JSONArray(); var total = 0.0
        val src = j.optJSONArray("items") ?: JSONArray()
        for (i in 0 until src.length()) {
            // Copying through toString keeps the defaults from changing the caller's JSON.
            val it = JSONObject(src.getJSONObject(i).toString())
            // A line with a missing or empty id gets a random UUID.
            if (it.optString("id").isEmpty()) it.put("id", UUID.randomUUID().toString())
            if (!it.has("isPrinted")) it.put("isPrinted", false)
            if (!it.has("isSonderbon")) it.put("isSonderbon", false)
            if (!it.has("note")) it.put("note", "")
            if (!it.optBoolean("isSonderbon", false) && it.optInt("quantity") > 0) total += it.optDouble("price", 0.0) * it.optInt("quantity")
            items.put(it)
        }
        return JSONObject().apply {
            // The client's order id is kept when it is non-empty; otherwise Api.newPbId supplies
            // one. Status, timestamp, tip and the other flags are always set here, whatever the
            // client sent.
            put("id", j.optString("id").ifEmpty { Api.newPbId() })
            put("license", licenseId)
            put("tableNumber", j.optInt("tableNumber"))
            put("waiterName", j.optString("waiterName"))
            put("status", "open")
            put("total", r2(total))
            put("timestamp", Api.pbString(Date()))
            put("items", items)
            put("isArchived", false)
            put("cancelledBy", "")
            put("tipAmount", 0)
            put("isCashRegisterOrder", false)
        }
    }

    /**
     * Insert-only. If the id already exists, the stored record is returned unchanged and nothing
     * is saved, so a re-sent order is neither stored nor counted in soldCount twice. A new order
     * without a license gets licenseId, and is saved before its items are counted.
     */
    private fun upsertLocal(o: JSONObject): JSONObject = synchronized(lock) {
        val ix = findIdx(o.optString("id"))
        if (ix >= 0) orders.getJSONObject(ix)
        else {
            if (o.optString("license").isEmpty()) o.put("license", licenseId)
            orders.put(o); save(); bumpSold(o.optJSONArray("items")); o
        }
    }

    fun postFromClient(j: JSONObject): JSONObject = upsertLocal(buildFromClient(j))

    /**
     * Marks the order as cancelled but keeps it in the list, so syncBack still sends it. It
     * returns the stored object itself, and null for an unknown id, which routeHttp turns into a
     * 404.
     */
    fun cancelLocal(id: String): JSONObject? = synchronized(lock) {
        val ix = findIdx(id)
        if (ix < 0) return null
        orders.getJSONObject(ix).apply { put("status", "storniert"); put("cancelledBy", "kellner") }.also { save() }
    }

    /**
     * Deep copies, so callers can read and change the results outside the lock.
     */
    private fun snapshot(): List<JSONObject> = synchronized(lock) {
        (0 until orders.length()).map { JSONObject(orders.getJSONObject(it).toString()) }
    }

    /**
     * Imitates a one-page collection list. An optional filter runs through Flt, and a record whose
     * filter throws is kept. An optional sort then orders by one field as text, with '-' meaning
     * descending; for example '10' sorts before '9'. perPage and totalPages are fixed.
     */
    private fun listPage(all: List<JSONObject>, query: Map<String, String>): JSONObject {
        val filter = query["filter"]
        val filtered = if (filter.isNullOrBlank()) all else all.filter {
            try { Flt(filter).eval(it) } catch (_: Exception) { true }
        }
        val sort = query["sort"]; var items = filtered
        if (!sort.isNullOrEmpty()) {
            val desc = sort.startsWith("-"); val f = sort.removePrefix("-")
            items = items.sortedWith { a, b -> val c = a.optString(f, "").compareTo(b.optString(f, "")); if (desc) -c else c }
        }
        val ja = JSONArray(); items.forEach { ja.put(it) }
        return JSONObject().put("page", 1).put("perPage", 200).put("totalPages", 1).put("totalItems", items.size).put("items", ja)
    }

    // ---------- Tabellen-Router für das HTTP-Backend ----------
    private fun unavailable(): ApiError = ApiError(503, "Im Notfallmodus nicht verfügbar")

    /**
     * Runs on the IO dispatcher, and any path, collection or method it does not cover throws
     * ApiError 503. The path splits as coll/records/id, so '/api/collections/orders/records/abc'
     * gives coll 'orders' and id 'abc'.
     */
    suspend fun handle(method: String, path: String, query: Map<String, String>, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            if (!path.startsWith("/api/collections/")) throw unavailable()
            val parts = path.removePrefix("/api/collections/").split("/")
            val coll = parts[0]; val id = parts.getOrNull(2)
            when (coll) {
                "orders" -> ordersCall(method, id, query, body)
                "menu" -> menuCall(method, path, id, query, body)
                "licenses" -> {
                    if (method != "GET") throw unavailable()
                    // In client mode this returns a fixed active license record without reading
                    // the cache.
                    if (clientBase != null) JSONObject().put("id", "LOKAL").put("name", "Notfallmodus").put("isActive", true)
                    else cached(path, emptyMap()) ?: throw ApiError(503, "Keine gespeicherte Lizenz – bitte einmal online starten")
                }
                "waiters" -> { if (method != "GET" || id != null) throw unavailable(); if (clientBase != null) {
                        // Maps the host's waiter list to record shape and marks every entry
                        // active.
                        val a = remoteArray("/api/waiters"); val items = JSONArray()
                        for (i in 0 until a.length()) { val w = a.getJSONObject(i); items.put(JSONObject().put("id", w.optString("id")).put("name", w.optString("name")).put("qrCode", w.optString("qrCode")).put("isActive", true)) }
                        JSONObject().put("page", 1).put("totalPages", 1).put("items", items)
                } else JSONObject().put("page", 1).put("totalPages", 1).put("items", waiterItems()) }
                "accounts", "specialbons" -> { if (method != "GET" || id != null) throw unavailable(); JSONObject().put("page", 1).put("totalPages", 1).put("items", JSONArray()) }
                else -> throw unavailable()
            }
        }

    private fun ordersCall(method: String, id: String?, query: Map<String, String>, body: JSONObject?): JSONObject {
        if (clientBase != null) return when (method) {
            "GET" -> { val a = remoteArray("/api/orders"); val l = ArrayList<JSONObject>(); for (i in 0 until a.length()) l.add(a.getJSONObject(i))
                // A missing id raises ApiError 404.
                if (id == null) listPage(l, query) else l.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, "nicht gefunden") }
            "POST" -> { val b = body ?: throw unavailable()
                // Sends only id, table, waiter and items to the host, and returns the request body
                // rather than the host's answer.
                remotePost("/api/orders", JSONObject().put("id", b.optString("id")).put("tableNumber", b.optInt("tableNumber")).put("waiterName", b.optString("waiterName")).put("items", b.optJSONArray("items") ?: JSONArray())); b }
            "PATCH" -> { val b = body ?: JSONObject(); if (b.optString("status") == "storniert" && id != null) { remotePost("/api/orders/$id/cancel", JSONObject()); b } else if (b.keys().asSequence().all { it == "tipAmount" }) JSONObject() else throw unavailable() }
            else -> throw unavailable()
        }
        // Local mode. upsertLocal takes the same lock again inside, which synchronized permits.
        return synchronized(lock) {
            when (method) {
                "GET" -> if (id == null) listPage(snapshot(), query) else {
                    // Returns a copy, so callers cannot change the stored order.
                    val ix = findIdx(id); if (ix < 0) throw ApiError(404, "nicht gefunden"); JSONObject(orders.getJSONObject(ix).toString())
                }
                "POST" -> { val b = body ?: throw unavailable(); if (findIdx(b.optString("id")) >= 0) throw ApiError(400, "existiert bereits"); upsertLocal(JSONObject(b.toString())) }
                "PATCH" -> {
                    // A missing id searches for "" and normally ends in a 404.
                    val ix = findIdx(id ?: "") ; if (ix < 0) throw ApiError(404, "nicht gefunden")
                    val o = orders.getJSONObject(ix); val b = body ?: JSONObject()
                    // Copies every body key onto the stored order without checking it, then saves
                    // and returns a copy.
                    for (k in b.keys()) o.put(k, b.get(k))
                    save(); JSONObject(o.toString())
                }
                else -> throw unavailable()
            }
        }
    }

    private fun menuCall(method: String, path: String, id: String?, query: Map<String, String>, body: JSONObject?): JSONObject {
        // Converts the host's simple menu back into record shape, reversing the /api/menu mapping
        // in routeHttp. A followUp array ["a","b"] becomes "a,b", a null stockLimit becomes 0 and
        // a null blockedUntil becomes "".
        if (clientBase != null) { // Speisekarte vom anderen Gerät holen
            if (method != "GET") throw unavailable()
            val a = remoteArray("/api/menu"); val items = JSONArray()
            for (i in 0 until a.length()) { val m = a.getJSONObject(i)
                val fu = m.optJSONArray("followUp"); val fuS = if (fu == null) "" else (0 until fu.length()).joinToString(",") { fu.getString(it) }
                items.put(JSONObject().put("id", m.optString("id")).put("name", m.optString("name")).put("price", m.optDouble("price", 0.0)).put("category", m.optString("category")).put("isAvailable", m.optBoolean("isAvailable", true)).put("stockLimit", if (m.isNull("stockLimit")) 0 else m.optInt("stockLimit", 0)).put("soldCount", m.optInt("soldCount", 0)).put("blockedUntil", if (m.isNull("blockedUntil")) "" else m.optString("blockedUntil", "")).put("hasDeposit", m.optBoolean("hasDeposit", false)).put("bonFor", m.optString("bonFor", "")).put("followUp", fuS)) }
            if (id == null) return JSONObject().put("page", 1).put("totalPages", 1).put("items", items)
            for (i in 0 until items.length()) if (items.getJSONObject(i).optString("id") == id) return items.getJSONObject(i)
            throw ApiError(404, "nicht gefunden")
        }
        // Server-Modus: eigene Karte (Cache), Änderungen lokal
        if (id == null) {
            if (method != "GET") throw unavailable()
            // The list is served from the cache for this query, including the filtered/unfiltered
            // fallback.
            return cached("/api/collections/menu/records", query) ?: throw ApiError(503, "Keine gespeicherte Speisekarte – bitte einmal online starten")
        }
        // A single record is looked up only in page 1 of the cache.
        val items = menuItems()
        var rec: JSONObject? = null
        // If several items share the id, the last match wins.
        for (i in 0 until items.length()) if (items.getJSONObject(i).optString("id") == id) rec = items.getJSONObject(i)
        if (rec == null) throw ApiError(404, "nicht gefunden")
        if (method == "PATCH") {
            val b = body ?: JSONObject()
            // Writes the patch into every cached page. rec was parsed separately by menuItems, so
            // it must be patched too, or the answer would show the old values.
            synchronized(lock) { updateMenuCache { m -> if (m.optString("id") == id) for (k in b.keys()) m.put(k, b.get(k)) } }
            for (k in b.keys()) rec.put(k, b.get(k))
        } else if (method != "GET") throw unavailable()
        return rec
    }

    // ---------- Client-Modus: anderes Gerät als Server ----------
    private fun remoteArray(path: String): JSONArray {
        val req = Request.Builder().url(clientBase + path).get().build()
        lan.newCall(req).execute().use { r ->
            val t = r.body?.string() ?: ""
            if (!r.isSuccessful) throw ApiError(r.code, t)
            return try { JSONArray(t) } catch (_: Exception) { JSONObject(t).optJSONArray("items") ?: JSONArray() }
        }
    }

    /**
     * On success the response body is ignored.
     */
    private fun remotePost(path: String, payload: JSONObject) {
        val req = Request.Builder().url(clientBase + path)
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        lan.newCall(req).execute().use { if (!it.isSuccessful) throw ApiError(it.code, it.body?.string() ?: "") }
    }

    /** Mit einem anderen Ralremex-Notfallgerät (Host) verbinden. */
    suspend fun connect(ipRaw: String): String? = withContext(Dispatchers.IO) {
        var ip = ipRaw.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        if (ip.isEmpty()) return@withContext "Bitte die IP-Adresse des Notfallservers eingeben."
        if (!ip.matches(Regex(".*:\\d+$"))) ip += ":$PORT"
        val base = "http://$ip"
        try {
            val req = Request.Builder().url("$base/api/health").get().build()
            // clientBase is set only after /api/health answers with success. The saved lastIp
            // includes the port.
            lan.newCall(req).execute().use { if (!it.isSuccessful) return@withContext "Notfallserver antwortet nicht (HTTP ${it.code})" }
            clientBase = base
            prefs.edit().putString("lastIp", ip).apply()
            null
        } catch (e: Exception) { "Verbindung fehlgeschlagen: ${e.message ?: ""}" }
    }

    fun lastIp(): String = prefs.getString("lastIp", "") ?: ""

    /** Verbindung zum anderen Handy trennen. */
    fun disconnectClient() { clientBase = null }

    // ---------- Starten / Stoppen ----------
    fun localAddresses(): List<String> {
        val out = ArrayList<String>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in Collections.list(ni.inetAddresses)) {
                    // A null hostAddress skips that address through continue.
                    if (a is Inet4Address && !a.isLoopbackAddress) out.add(a.hostAddress ?: continue)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun url(): String = "${addresses.firstOrNull() ?: "?"}:$PORT"

    /** Adresse, auf der der Server lauscht und die der Bildschirm zeigt: die Einstellung
     *  `ralremex.notfall` (System-Property, z.B. 127.0.0.1), sonst alle WLAN-Adressen des Geräts. */
    private val host: String? get() = System.getProperty("ralremex.notfall")

    private var http: EmergencyHttp? = null

    /**
     * Returns null when the server started or was already running, and otherwise a message.
     * Nothing is changed unless the menu cache exists and EmergencyHttp starts. Only then are
     * http, addresses and the flags set and the foreground service started.
     */
    fun startServer(context: Context): String? {
        if (serverRunning) return null
        if (!hasMenuCache()) return "Keine gespeicherte Speisekarte. Bitte den Notfallserver einmal mit Internet starten."
        val h = EmergencyHttp(host, PORT)
        val err = h.start()
        if (err != null) return err
        http = h
        // The system property, when set, both binds the server and is the only address shown.
        addresses = host?.let { listOf(it) } ?: localAddresses()
        serverRunning = true
        message = ""
        ContextCompat.startForegroundService(context, Intent(context, EmergencyService::class.java))
        return null
    }

    /**
     * Leaves addresses and clientBase unchanged. A failing stopService is ignored.
     */
    fun stopServer(context: Context) {
        http?.stop(); http = null
        serverRunning = false
        try { context.stopService(Intent(context, EmergencyService::class.java)) } catch (_: Exception) {}
    }

    // ---------- Zurückspielen über die Offline-Warteschlange ----------
    /** Übergibt jede lokale Bestellung an die OfflineQueue und entfernt sie bei Erfolg lokal. */
    suspend fun syncBack(lic: License): String {
        // Requires both modes to be off, so no new local orders can arrive during the loop.
        if (active) return "Erst den Notfallmodus beenden."
        val snap = snapshot()
        if (snap.isEmpty()) return "Nichts zu synchronisieren."
        var ok = 0; var bad = 0
        for (o in snap) {
            val body = JSONObject(o.toString())
            // Orders stored without a license get lic.id.
            if (body.optString("license").isEmpty()) body.put("license", lic.id)
            // A failed post counts as bad and keeps the order locally for a later retry.
            try { OfflineQueue.post(lic.pin, body) } catch (_: Exception) { bad++; continue }
            // Erfolg: aus der lokalen Queue nehmen (Bon liegt in der Offline-Warteschlange)
            try { synchronized(lock) { val idx = findIdx(o.optString("id")); if (idx >= 0) {
                val n = JSONArray(); for (i in 0 until orders.length()) if (i != idx) n.put(orders.get(i))
                orders = n; save()
            } ; ok++ } } catch (_: Exception) { bad++ }
        }
        // Example: 3 successes and 1 failure give '3 Bestellung(en) übertragen, 1 Fehler – bitte
        // erneut versuchen.'
        return "$ok Bestellung(en) übertragen" + (if (bad > 0) ", $bad Fehler – bitte erneut versuchen." else ".")
    }

    // ---------- HTTP-Routing für den Server ----------
    fun routeHttp(method: String, path: String, body: String): Triple<Int, String, ByteArray> {
        val json = "application/json; charset=utf-8"
        fun obj(o: Any) = Triple(200, json, o.toString().toByteArray(Charsets.UTF_8))
        fun err(code: Int, msg: String) = Triple(code, json, JSONObject().put("error", msg).toString().toByteArray(Charsets.UTF_8))
        try {
            // OPTIONS is answered with an empty 204 before any routing.
            if (method == "OPTIONS") return Triple(204, json, ByteArray(0))
            val p = path.substringBefore("?")
            if (method == "GET" && (p == "/" || p == "/index.html")) {
                val html = appCtx.assets.open("notfall.html").use { it.readBytes() }
                return Triple(200, "text/html; charset=utf-8", html)
            }
            // connect on other devices checks this endpoint, and orders reports pending.
            if (method == "GET" && p == "/api/health") return obj(JSONObject().put("ok", true).put("mode", "android").put("orders", pending))
            if (method == "GET" && p == "/api/menu") {
                val src = menuItems(); val out = JSONArray()
                for (i in 0 until src.length()) {
                    val m = src.getJSONObject(i)
                    // Entries without a name or category are not sent.
                    if (m.optString("name").isEmpty() || m.optString("category").isEmpty()) continue
                    // The comma list becomes an array with empty parts dropped: 'a,,b' gives
                    // ["a","b"].
                    val fu = JSONArray(); for (x in m.optString("followUp", "").split(",")) if (x.isNotEmpty()) fu.put(x)
                    out.put(JSONObject().put("id", m.optString("id")).put("name", m.optString("name"))
                        .put("price", m.optDouble("price", 0.0)).put("category", m.optString("category"))
                        .put("isAvailable", m.optBoolean("isAvailable", true))
                        .put("stockLimit", if (m.optInt("stockLimit", 0) > 0) m.optInt("stockLimit") else JSONObject.NULL)
                        .put("soldCount", m.optInt("soldCount", 0))
                        .put("blockedUntil", m.optString("blockedUntil", "").let { if (it.isEmpty()) JSONObject.NULL else m.optString("blockedUntil") })
                        .put("hasDeposit", m.optBoolean("hasDeposit", false)).put("bonFor", m.optString("bonFor", ""))
                        .put("followUp", fu))
                }
                return obj(out)
            }
            if (method == "GET" && p == "/api/waiters") {
                val src = waiterItems(); val out = JSONArray()
                for (i in 0 until src.length()) { val w = src.getJSONObject(i)
                    out.put(JSONObject().put("id", w.optString("id")).put("name", w.optString("name")).put("qrCode", w.optString("qrCode")).put("isActive", true)) }
                return obj(out)
            }
            if (method == "GET" && p == "/api/orders") {
                // Orders not marked archived are sent, including cancelled ones.
                val out = JSONArray(); snapshot().forEach { if (!it.optBoolean("isArchived", false)) out.put(it) }
                return obj(out)
            }
            if (method == "POST" && p == "/api/orders") {
                // Goes through buildFromClient. For a duplicate id, the existing record's id and
                // status are returned.
                val saved = postFromClient(JSONObject(body))
                return obj(JSONObject().put("id", saved.optString("id")).put("status", saved.optString("status")))
            }
            if (method == "POST" && p.startsWith("/api/orders/") && p.endsWith("/cancel")) {
                // The id is whatever lies between '/api/orders/' and '/cancel'.
                val id = p.removePrefix("/api/orders/").removeSuffix("/cancel")
                val r = cancelLocal(id) ?: return err(404, "Bestellung nicht gefunden")
                return obj(JSONObject().put("id", r.optString("id")).put("status", "storniert"))
            }
            return err(404, "nicht gefunden")
        } catch (e: Exception) {
            return err(500, e.message ?: "Fehler")
        }
    }

    // ---------- PB-Filter-Mini-Parser ----------
    private class Flt(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i] == ' ') i++ }
        fun eval(o: JSONObject): Boolean { i = 0; return or(o) }
        /**
         * Both sides are always evaluated, without short-circuiting, because evaluation also
         * advances i past the operand.
         */
        private fun or(o: JSONObject): Boolean { var r = and(o); ws(); while (s.startsWith("||", i)) { i += 2; val x = and(o); r = r || x; ws() }; return r }
        private fun and(o: JSONObject): Boolean { var r = prim(o); ws(); while (s.startsWith("&&", i)) { i += 2; val x = prim(o); r = r && x; ws() }; return r }
        private fun prim(o: JSONObject): Boolean {
            ws()
            // A missing ')' is tolerated.
            if (i < s.length && s[i] == '(') { i++; val r = or(o); ws(); if (i < s.length && s[i] == ')') i++; return r }
            // Field names are letters, digits and '_'. Anything else leaves the name empty.
            val st = i; while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            val f = s.substring(st, i); ws()
            // Two-character operators are tested before one-character ones. Anything else counts
            // as '=' and skips one character.
            val op = when { s.startsWith(">=", i) -> ">="; s.startsWith("<=", i) -> "<="; s.startsWith("!=", i) -> "!="; s.startsWith(">", i) -> ">"; s.startsWith("<", i) -> "<"; else -> "=" }
            i += op.length; ws()
            var str: String? = null; var boo: Boolean? = null
            // A quoted value runs to the matching quote, and a backslash takes the next character
            // literally.
            if (i < s.length && (s[i] == '"' || s[i] == '\'')) { val q = s[i]; i++; val sb = StringBuilder(); while (i < s.length && s[i] != q) { if (s[i] == '\\' && i + 1 < s.length) i++; sb.append(s[i]); i++ }; i++; str = sb.toString() }
            else { val ls = i; while (i < s.length && s[i] != ' ' && s[i] != ')') i++; val w = s.substring(ls, i); if (w == "true") boo = true else if (w == "false") boo = false else str = w }
            // Booleans support only = and !=, and a missing field counts as false.
            if (boo != null) { val b = o.optBoolean(f, false); return when (op) { "=" -> b == boo; "!=" -> b != boo; else -> false } }
            // A null or missing field compares as "". Example: status != "storniert" on status
            // 'open' compares unequal, so it is true.
            val left = if (o.isNull(f)) "" else o.optString(f, "")
            val c = left.compareTo(str ?: ""); return when (op) { "=" -> c == 0; "!=" -> c != 0; ">" -> c > 0; "<" -> c < 0; ">=" -> c >= 0; "<=" -> c <= 0; else -> false }
        }
    }
}

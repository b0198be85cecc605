/*
 * Wraps the backend's REST collections for a point-of-sale app: each call goes through request,
 * which either lets Emergency answer or runs requestRaw and then hands the reply to
 * Emergency.cache. init sets up OfflineQueue and swaps the default client for one that also trusts
 * two bundled root certificates; calls made before init use the plain client. The load functions
 * page through a collection 200 records at a time until totalPages is reached. sendOrder and
 * sendCashSale build records locally with client-made ids and pass them to OfflineQueue rather
 * than posting directly. pbString and parseDate share one UTC timestamp format for filters and
 * fields.
 */
package at.ralremex.app

import android.content.Context
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * PocketBase-REST über OkHttp — der PIN wird als Query-Parameter übertragen.
 * Alle Aufrufe sind suspend, die HTTP-Anfragen laufen auf Dispatchers.IO.
 */
object Api {
    /** Server-Adresse; die Einstellung `ralremex.api` (System-Property) zeigt z.B. auf einen lokalen Server. */
    val BASE: String = System.getProperty("ralremex.api") ?: "https://api.pos-service.example"
    /**
     * Starts as a client with 15 s timeouts. It is a var so init can replace it, and it stays in
     * use if the trust setup in init throws.
     */
    var client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        // Runs before the try block, so the queue is ready even when certificate loading fails and
        // the catch below swallows the error.
        OfflineQueue.init(context)
        try {
            // Trust-Anchors bauen: System + die gebündelten ISRG-Wurzeln.
            val cf = CertificateFactory.getInstance("X.509")
            // Builds an empty in-memory keystore; load(null, null) must run before
            // setCertificateEntry can add entries.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            // Each bundled certificate is stored under an alias built from its list index, giving
            // isrg0 and isrg1.
            intArrayOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2).forEachIndexed { i, res ->
                context.resources.openRawResource(res).use { ks.setCertificateEntry("isrg$i", cf.generateCertificate(it)) }
            }
            // Initializing with a null KeyStore gives the platform's default trust anchors.
            val tmfSys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            val tmfExtra = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            // first() throws if no X509TrustManager exists; the outer catch then keeps the earlier
            // client.
            val sys = tmfSys.trustManagers.filterIsInstance<X509TrustManager>().first()
            val extra = tmfExtra.trustManagers.filterIsInstance<X509TrustManager>().first()
            val combined = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = sys.checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // The system roots are tried first. Only a CertificateException from them
                    // leads to a check against the bundled roots, and if that check also fails its
                    // exception ends the handshake.
                    try { sys.checkServerTrusted(chain, authType) } catch (e: CertificateException) { extra.checkServerTrusted(chain, authType) }
                }
                // Reports the union of both issuer sets.
                override fun getAcceptedIssuers(): Array<X509Certificate> = sys.acceptedIssuers + extra.acceptedIssuers
            }
            // Null key managers mean no client certificate is offered; the default SecureRandom is
            // used.
            val sc = SSLContext.getInstance("TLS").apply { init(null, arrayOf(combined), null) }
            // A fresh builder is used, so the timeouts have to be set again to match the initial
            // client.
            client = OkHttpClient.Builder()
                .sslSocketFactory(sc.socketFactory, combined)
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            // Fallback: System-Standard ist bereits gesetzt
        }
    }

    /**
     * Zentrale Anfrage — PIN als Query-Parameter. Falls der Emergency-Modus
     * aktiv ist, beantwortet Emergency die Anfrage statt des Servers; sonst
     * wird die Antwort bei Emergency zwischengespeichert.
     */
    suspend fun request(method: String, path: String, pin: String,
                        query: Map<String, String> = emptyMap(), body: JSONObject? = null): JSONObject {
        // In this branch nothing goes over the network, and the pin is not passed to
        // Emergency.handle.
        if (Emergency.active) return Emergency.handle(method, path, query, body)
        val r = requestRaw(method, path, pin, query, body)
        // Only reached after requestRaw returns. An ApiError, I/O error or JSON error propagates
        // without caching.
        Emergency.cache(method, path, query, r)
        return r
    }

    private suspend fun requestRaw(method: String, path: String, pin: String,
                        query: Map<String, String>, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        // toHttpUrl throws if BASE plus path is not a valid URL. addQueryParameter encodes each
        // value, and the pin is appended last, so a "pin" key in query would be sent twice.
        val url = (BASE + path).toHttpUrl().newBuilder().apply {
            for ((k, v) in query) addQueryParameter(k, v)
            addQueryParameter("pin", pin)
        }.build()

        val jsonMedia = "application/json".toMediaType()
        // OkHttp rejects POST, PUT and PATCH without a body and GET with one, so those three
        // methods get an empty JSON body when none is given.
        val rb: RequestBody? = when {
            body != null -> body.toString().toRequestBody(jsonMedia)
            method == "POST" || method == "PUT" || method == "PATCH" -> "".toRequestBody(jsonMedia)
            else -> null
        }
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .method(method, rb)
            .build()
        // Counts the retries already made after a 429 response.
        var attempt = 0
        var result: JSONObject? = null
        // Bei HTTP 429 bis zu dreimal mit wachsender Pause wiederholen
        while (result == null) {
            // The body is read inside use, so the response is closed before any delay.
            result = client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // A 429 on attempts 0, 1 and 2 yields null, and the loop waits 1 s, 2 s, then 3 s.
                // A fourth 429 falls through and throws ApiError(429), so there are at most four
                // calls.
                if (resp.code == 429 && attempt < 3) {
                    null
                } else {
                    if (!resp.isSuccessful) throw ApiError(resp.code, text)
                    // An empty or whitespace reply becomes an empty object; non-JSON text throws
                    // JSONException. I/O errors from execute are not retried.
                    if (text.isBlank()) JSONObject() else JSONObject(text)
                }
            }
            if (result == null) {
                attempt++
                delay(1000L * attempt)
            }
        }
        result
    }

    /**
     * daysLeft is -1 for no expiry, 0 whenever error is set, and otherwise the whole days
     * remaining, rounded up.
     */
    class LicCheck(val error: String?, val daysLeft: Int)

    suspend fun findLicense(pin: String): License? {
        /**
         * Only the first record of the first page is read.
         */
        val r = request("GET", "/api/collections/licenses/records", pin, mapOf("perPage" to "1"))
        val items = r.optJSONArray("items") ?: return null
        /**
         * A missing items array and an empty one both give null.
         */
        if (items.length() == 0) return null
        val rec = items.getJSONObject(0)
        /**
         * The pin is kept in License so later calls such as checkLicense can reuse it.
         */
        return License(rec.optString("id"), rec.optString("name"),
            pin, rec.optBoolean("isActive", false),
            stringList(rec.optJSONArray("allowedModes")))
    }

    suspend fun checkLicense(license: License): LicCheck {
        val r = request("GET", "/api/collections/licenses/records/${license.id}", license.pin)
        // A missing isActive field counts as inactive.
        if (!r.optBoolean("isActive", false)) return LicCheck("Diese Lizenz ist nicht aktiv", 0)
        val dur = r.optInt("durationDays", 0)
        // A durationDays of zero, a negative value, a missing field or 9999 all give daysLeft -1
        // with no error.
        if (dur <= 0 || dur == 9999) return LicCheck(null, -1)

        val activatedAt = parseDate(r.optString("activatedAt", ""))
        if (activatedAt != null) {
            // For example, dur 30 activated 28.5 days ago leaves 1.5 days, and ceil makes that 2.
            // At or past expiry the quotient is at most 0 (ceil(-0.3) is 0), so the license is
            // reported as expired with its German-formatted date.
            val expires = activatedAt.time + dur * 86_400_000L
            val daysLeft = Math.ceil((expires - System.currentTimeMillis()) / 86_400_000.0).toInt()
            return if (daysLeft > 0) LicCheck(null, daysLeft)
            else LicCheck("Diese Lizenz ist abgelaufen (seit ${SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(expires))})", 0)
        } else {
            // Also reached when activatedAt is present but cannot be parsed. The current time is
            // written as the activation date, a failed write is ignored so a later check tries
            // again, and the full duration is returned.
            try {
                request("PATCH", "/api/collections/licenses/records/${license.id}", license.pin,
                    body = JSONObject().put("activatedAt", pbString(Date())))
            } catch (_: Exception) {}
            return LicCheck(null, dur)
        }
    }

    suspend fun loadClubName(license: License): String =
        request("GET", "/api/collections/licenses/records/${license.id}", license.pin)
            .optString("receiptClubName", "")

    suspend fun loadMenu(pin: String): List<MenuItem> {
        val all = mutableListOf<MenuItem>()
        var page = 1
        while (true) {
            // Records are sorted by creation time. A missing totalPages counts as 1, so the loop
            // stops after the first page.
            val r = request("GET", "/api/collections/menu/records", pin,
                mapOf("perPage" to "200", "page" to "$page", "sort" to "created"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val m = items.getJSONObject(i)
                val name = m.optString("name")
                val cat = m.optString("category")
                // Records lacking a name or a category are skipped entirely.
                if (name.isEmpty() || cat.isEmpty()) continue
                all.add(MenuItem(
                    id = m.optString("id"), name = name,
                    price = m.optDouble("price", 0.0), category = cat,
                    isAvailable = m.optBoolean("isAvailable", true),
                    blockedUntil = parseDate(m.optString("blockedUntil", "")),
                    stockLimit = m.optInt("stockLimit", 0),
                    soldCount = m.optInt("soldCount", 0),
                    hasDeposit = m.optBoolean("hasDeposit", false),
                    isBon = m.optString("bonFor", "").isNotEmpty(),
                    bonFor = m.optString("bonFor", ""),
                    followUp = m.optString("followUp", "").split(",").filter { it.isNotEmpty() },
                ))
            }
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    suspend fun loadWaiters(pin: String): List<Waiter> {
        val all = mutableListOf<Waiter>()
        var page = 1
        while (true) {
            // The server filter returns only active waiters, and nameless records are dropped
            // afterwards.
            val r = request("GET", "/api/collections/waiters/records", pin, mapOf(
                "perPage" to "200", "page" to "$page", "sort" to "created",
                "filter" to "isActive = true"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val w = items.getJSONObject(i)
                val n = w.optString("name")
                if (n.isNotEmpty()) all.add(Waiter(w.optString("id"), n))
            }
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    suspend fun loadOrders(pin: String, archived: Boolean): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            // archived chooses between the two isArchived filters. Results come oldest first, and
            // records are returned unparsed.
            val r = request("GET", "/api/collections/orders/records", pin, mapOf(
                "filter" to (if (archived) "isArchived = true" else "isArchived = false"),
                "perPage" to "200", "page" to "$page", "sort" to "timestamp"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    suspend fun getOrder(pin: String, id: String): JSONObject =
        request("GET", "/api/collections/orders/records/$id", pin)

    suspend fun patchOrder(pin: String, id: String, body: JSONObject) {
        request("PATCH", "/api/collections/orders/records/$id", pin, body = body)
    }

    suspend fun loadArchive(pin: String, since: Date): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        // The since value is formatted by pbString in UTC and quoted. Results come newest first.
        val filter = "isArchived = true && timestamp >= \"${pbString(since)}\""
        var page = 1
        while (true) {
            val r = request("GET", "/api/collections/orders/records", pin, mapOf(
                "filter" to filter, "perPage" to "200", "page" to "$page", "sort" to "-timestamp"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    // ── Buchhaltung: Festkonten ──────────────────────────────────

    suspend fun loadAccounts(pin: String): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            // Newest accounts come first, and records are returned raw.
            val r = request("GET", "/api/collections/accounts/records", pin,
                mapOf("perPage" to "200", "page" to "$page", "sort" to "-created"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    /** Alle nicht stornierten Bestellungen mit gesetzter Festkonto-ID. */
    suspend fun loadAccountOrders(pin: String): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            // This filter writes string literals in single quotes, unlike the double quotes used
            // elsewhere.
            val r = request("GET", "/api/collections/orders/records", pin, mapOf(
                "filter" to "accountId != '' && status != 'storniert'",
                "perPage" to "200", "page" to "$page", "sort" to "timestamp"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    /** Neues offenes Festkonto anlegen; liefert den angelegten Datensatz zurück. */
    suspend fun createAccount(license: License, name: String, type: String,
                              limit: Double, by: String): TAccount {
        // The id is made on the client, so it is known before the server replies. A limit of zero
        // or less is stored as the integer 0.
        val body = JSONObject()
            .put("id", newPbId())
            .put("license", license.id)
            .put("name", name)
            .put("type", type)
            .put("status", "open")
            .put("createdBy", by)
            .put("limitAmount", if (limit > 0.0) limit else 0)
        // The server's reply to the POST is converted by parseAccount.
        return parseAccount(request("POST", "/api/collections/accounts/records", license.pin, body = body))
    }

    suspend fun patchAccount(pin: String, id: String, body: JSONObject) {
        request("PATCH", "/api/collections/accounts/records/$id", pin, body = body)
    }

    // ── Lizenz-Rohdaten ──────────────────────────────────────────

    suspend fun loadFooter(license: License): String =
        request("GET", "/api/collections/licenses/records/${license.id}", license.pin)
            .optString("receiptFooterText", "")

    /**
     * Returns the whole license record for fields that the narrower loaders do not expose.
     */
    suspend fun loadLicenseRaw(license: License): JSONObject =
        request("GET", "/api/collections/licenses/records/${license.id}", license.pin)

    suspend fun patchLicense(license: License, body: JSONObject) {
        request("PATCH", "/api/collections/licenses/records/${license.id}", license.pin, body = body)
    }

    suspend fun loadSpecialbons(pin: String, since: Date, until: Date): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        // Both bounds are inclusive and formatted in UTC.
        val filter = "timestamp >= \"${pbString(since)}\" && timestamp <= \"${pbString(until)}\""
        var page = 1
        while (true) {
            val r = request("GET", "/api/collections/specialbons/records", pin, mapOf(
                "filter" to filter, "perPage" to "200", "page" to "$page", "sort" to "-timestamp"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    /**
     * A missing depositAmount gives 0.0.
     */
    suspend fun loadDeposit(license: License): Double =
        request("GET", "/api/collections/licenses/records/${license.id}", license.pin)
            .optDouble("depositAmount", 0.0)

    /** Barverkauf an der Kasse als Bestellung — geht in die Offline-Warteschlange. */
    suspend fun sendCashSale(license: License, kasse: String, items: JSONArray,
                             total: Double, tip: Double): String {
        val id = newPbId()
        // The sale is stored as already paid and archived on table 0. Amounts are rounded to
        // cents, so 3.456 becomes 345.6, rounds to 346, and ends as 3.46.
        val body = JSONObject()
            .put("id", id).put("license", license.id)
            .put("tableNumber", 0).put("waiterName", kasse)
            .put("status", "paid").put("total", Math.round(total * 100.0) / 100.0)
            .put("timestamp", pbString(Date()))
            .put("items", items).put("isArchived", true).put("cancelledBy", "")
            .put("tipAmount", Math.round(tip * 100.0) / 100.0).put("isCashRegisterOrder", true)
        // The sale is only queued here. The returned id lets the caller refer to the record before
        // it reaches the server.
        OfflineQueue.post(license.pin, body)
        return id
    }

    suspend fun loadKasseSales(pin: String, kasse: String, since: Date,
                               withCancelled: Boolean): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; a"b becomes a\"b inside the quoted filter value.
        val escaped = kasse.replace("\\", "\\\\").replace("\"", "\\\"")
        // With withCancelled, cancelled sales are included alongside paid ones.
        val statusPart = if (withCancelled) "(status = \"paid\" || status = \"storniert\")"
                         else "status = \"paid\""
        val filter = "isCashRegisterOrder = true && waiterName = \"$escaped\" && $statusPart" +
                " && timestamp >= \"${pbString(since)}\""
        var page = 1
        while (true) {
            val r = request("GET", "/api/collections/orders/records", pin, mapOf(
                "filter" to filter, "perPage" to "200", "page" to "$page", "sort" to "-timestamp"))
            val items = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) all.add(items.getJSONObject(i))
            if (page >= r.optInt("totalPages", 1)) break
            page++
        }
        return all
    }

    /** Neue Bestellung absenden — landet in der Offline-Warteschlange. */
    suspend fun sendOrder(license: License, table: Int, waiter: String,
                          lines: List<CartLine>): JSONObject {
        val id = newPbId()
        // A lambda, so each item line gets its own fresh UUID.
        val uuid = { UUID.randomUUID().toString() }
        val jsonItems = JSONArray()
        var total = 0.0
        for (line in lines) {
            // Clamps the Sonderbon count to the range 0 to qty: with qty 3, an sb of 5 becomes 3
            // and an sb of -1 becomes 0.
            val sb = minOf(maxOf(line.sb, 0), line.qty)
            val normal = line.qty - sb
            total += normal * line.item.price   // Sonderbons zählen nicht zur Summe
            // Each cart line gives up to two items, normal and Sonderbon, and zero-quantity parts
            // are left out. For example, qty 3, sb 1 at price 2.50 gives items of 2 and 1, and
            // adds 5.00 to the total.
            for ((qty, isSonder) in listOf(normal to false, sb to true)) {
                if (qty > 0) jsonItems.put(JSONObject()
                    .put("id", uuid())
                    .put("menuItemId", line.item.id).put("menuItemName", line.item.name)
                    .put("price", line.item.price).put("quantity", qty)
                    .put("note", line.note).put("isPrinted", false)
                    .put("isSonderbon", isSonder))
            }
        }
        val body = JSONObject()
            .put("id", id).put("license", license.id)
            .put("tableNumber", table).put("waiterName", waiter)
            .put("status", "open").put("total", Math.round(total * 100.0) / 100.0)
            .put("timestamp", pbString(Date()))
            .put("items", jsonItems).put("isArchived", false)
            .put("cancelledBy", "").put("tipAmount", 0)
            .put("isCashRegisterOrder", false)

        // The same JSONObject handed to the queue is returned, carrying the id, open status and
        // rounded total.
        OfflineQueue.post(license.pin, body)
        return body
    }

    // ── Hilfen ────────────────────────────────────────────────────

    private fun stringList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // One string per array index, read with optString.
        return (0 until a.length()).map { a.optString(it) }
    }

    // PocketBase liefert Datumsangaben im Format "2025-08-23 10:11:12.456Z"
    private val fmt: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * fmt is a getter that builds a new SimpleDateFormat on each access, so concurrent calls on IO
     * threads never share a formatter.
     */
    fun pbString(d: Date): String = fmt.format(d)

    fun parseDate(s: String): Date? {
        // An empty string and any parse failure both give null, so callers treat unreadable dates
        // like missing ones.
        if (s.isEmpty()) return null
        return try { fmt.parse(s) } catch (e: Exception) { null }
    }

    /**
     * Builds a 15-character id from 36 lowercase letters and digits, each drawn from a new
     * SecureRandom.
     */
    fun newPbId(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        return (1..15).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
    }
}

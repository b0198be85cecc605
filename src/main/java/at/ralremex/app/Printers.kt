/*
 * Keeps the kitchen printer setup in Compose snapshot lists that the UI can observe: WLAN
 * printers, BLE printers and stations that map product categories to a printer. The lists are
 * stored as JSON strings in SharedPreferences, and ESC/POS bytes built by EscPos are sent to the
 * printers. init must run before anything else, because every preference property, load, save and
 * BLE call reads appCtx or prefs. A printer ID is either "ble:" plus a Bluetooth address, which
 * routes to a BleLink in links, or a WLAN printer's UUID, which is sent over a TCP socket.
 * Printing resolves a category to stations, then to distinct connected printer IDs, and succeeds
 * if any one target accepts the data.
 */
package at.ralremex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Hält die Drucker-Liste (WLAN und BLE) und schickt Küchenbons. */
object Printers {
    /**
     * Holds the application context rather than the caller's, so this long-lived object keeps no
     * Activity alive.
     */
    private lateinit var appCtx: Context
    private lateinit var prefs: SharedPreferences

    val lanPrinters = mutableStateListOf<LanPrinter>()
    val blePrinters = mutableStateListOf<BlePrinter>()
    val stations = mutableStateListOf<Station>()
    /**
     * One entry per device address; repeated advertisements overwrite the entry instead of adding
     * duplicates.
     */
    val scanResults = mutableStateListOf<ScanEntry>()
    /**
     * Set true once a scan starts and false on stop, timeout or scan failure.
     */
    var scanning by mutableStateOf(false)
    /**
     * User-facing status text; startScan clears it.
     */
    var message by mutableStateOf("")
    /**
     * clubName and footerText live only in memory here and are passed into slip headers and
     * footers.
     */
    var clubName by mutableStateOf("")
    var footerText by mutableStateOf("")

    fun init(context: Context) {
        appCtx = context.applicationContext
        prefs = appCtx.getSharedPreferences("ralremex_printers", Context.MODE_PRIVATE)
        // Pushed explicitly because only the charset setter forwards changes to EscPos, and at
        // startup nothing has called it yet.
        EscPos.charset = prefs.getInt("charset", 0)
        load()
    }

    /**
     * These settings read prefs on every access and write with apply(), so the value updates in
     * memory at once while the disk write happens asynchronously.
     */
    var printBacklog: Boolean
        get() = prefs.getBoolean("hubBacklog", false)
        set(v) = prefs.edit().putBoolean("hubBacklog", v).apply()

    var autoArchive: Boolean
        get() = prefs.getBoolean("hubArchive", true)
        set(v) = prefs.edit().putBoolean("hubArchive", v).apply()

    var kasseEinzel: Boolean
        get() = prefs.getBoolean("kEinzel", true)
        set(v) = prefs.edit().putBoolean("kEinzel", v).apply()
    var kasseGesamt: Boolean
        get() = prefs.getBoolean("kGesamt", true)
        set(v) = prefs.edit().putBoolean("kGesamt", v).apply()
    /**
     * The setter also updates EscPos.charset, so the next slip built uses the new encoding.
     */
    var charset: Int
        get() = prefs.getInt("charset", 0)
        set(v) { prefs.edit().putInt("charset", v).apply(); EscPos.charset = v }
    /** Drucker der Kasse: "ble:ADRESSE" | lan-id | null */
    var kassePrinterId: String?
        get() = prefs.getString("kPrinter", null)
        set(v) = prefs.edit().putString("kPrinter", v).apply()
    var kasseDigital: Boolean
        get() = prefs.getBoolean("kDigital", false)
        set(v) = prefs.edit().putBoolean("kDigital", v).apply()

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("hubScreenOn", false)
        set(v) = prefs.edit().putBoolean("hubScreenOn", v).apply()

    /**
     * A malformed entry throws and stops parsing at that point, so the lists keep the entries read
     * before it and message reports the failure. A missing port becomes 9100, missing categories
     * become an empty set, and gesamtbon defaults to false.
     */
    private fun load() {
        lanPrinters.clear(); blePrinters.clear(); stations.clear()
        try {
            val a = JSONArray(prefs.getString("lan", "[]"))
            for (i in 0 until a.length()) { val o = a.getJSONObject(i)
                lanPrinters.add(LanPrinter(o.getString("id"), o.getString("name"),
                    o.getString("host"), o.optInt("port", 9100))) }
            val b = JSONArray(prefs.getString("ble", "[]"))
            for (i in 0 until b.length()) { val o = b.getJSONObject(i)
                blePrinters.add(BlePrinter(o.getString("address"), o.optString("name", ""))) }
            val s = JSONArray(prefs.getString("stations", "[]"))
            for (i in 0 until s.length()) { val o = s.getJSONObject(i)
                val cats = HashSet<String>()
                val ca = o.optJSONArray("categories")
                if (ca != null) for (k in 0 until ca.length()) cats.add(ca.getString(k))
                // An empty string means "no printer" and becomes null; save writes null back as
                // "".
                val pid = o.optString("printerId", "")
                stations.add(Station(o.getString("id"), o.getString("name"),
                    if (pid.isEmpty()) null else pid, cats, o.optBoolean("gesamtbon", false))) }
        } catch (e: Exception) { message = "Gespeicherte Druckereinstellungen konnten nicht gelesen werden." }
    }

    /**
     * Rewrites all three arrays on every change, so the stored copy always mirrors the full
     * in-memory lists.
     */
    private fun save() {
        val a = JSONArray(); for (p in lanPrinters)
            a.put(JSONObject().put("id", p.id).put("name", p.name).put("host", p.host).put("port", p.port))
        val b = JSONArray(); for (p in blePrinters)
            b.put(JSONObject().put("address", p.address).put("name", p.name))
        val s = JSONArray(); for (st in stations) {
            val o = JSONObject(); o.put("id", st.id); o.put("name", st.name)
            o.put("printerId", st.printerId ?: ""); o.put("gesamtbon", st.gesamtbon)
            val ca = JSONArray(); for (c in st.categories) ca.put(c); o.put("categories", ca)
            s.put(o)
        }
        prefs.edit().putString("lan", a.toString()).putString("ble", b.toString())
            .putString("stations", s.toString()).apply()
    }

    // -------- BLE --------

    private val links = HashMap<String, BleLink>()
    /**
     * Returns null on devices without a Bluetooth adapter.
     */
    private fun adapter(): BluetoothAdapter? =
        (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Creates at most one BleLink per saved address and reuses it, and only calls connect on links
     * that are not connected. This makes repeated calls cheap.
     */
    fun connectSaved() {
        for (p in blePrinters) links.getOrPut(p.address) { BleLink(appCtx, p.address) }.let {
            if (!it.connected) it.connect() }
    }

    /**
     * Example: "ble:AA:BB" checks links["AA:BB"]. A WLAN ID counts as connected as soon as it is
     * configured; no network check is made.
     */
    fun isConnected(printerId: String): Boolean {
        return if (printerId.startsWith("ble:")) {
            links[printerId.removePrefix("ble:")]?.connected == true
        } else lanPrinters.any { it.id == printerId }
    }

    /**
     * BLE falls back to the bare address when the saved name is empty or the address is unknown.
     */
    fun printerName(printerId: String?): String {
        if (printerId == null) return "kein Drucker"
        if (printerId.startsWith("ble:")) {
            val addr = printerId.removePrefix("ble:")
            return blePrinters.find { it.address == addr }?.name?.ifEmpty { addr } ?: addr
        }
        return lanPrinters.find { it.id == printerId }?.name ?: "unbekannt"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * startScan schedules this to end the scan after 12000 ms.
     */
    private val scanTimeout = Runnable { stopScan() }
    @SuppressLint("MissingPermission")
    fun startScan() {
        val ad = adapter()
        if (ad == null || !ad.isEnabled) { message = "Bluetooth ist ausgeschaltet."; return }
        scanResults.clear(); message = ""
        try {
            ad.bluetoothLeScanner?.startScan(scanCallback)
            scanning = true
            handler.postDelayed(scanTimeout, 12000)
        } catch (e: Exception) { message = "Suche nicht möglich: ${e.message ?: "Berechtigung fehlt"}" }
    }
    @SuppressLint("MissingPermission")
    fun stopScan() { handler.removeCallbacks(scanTimeout); try { adapter()?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}; scanning = false }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Devices with no name, or whose name lookup throws, are skipped entirely.
            val name = try { result.device.name } catch (_: Exception) { null } ?: return
            val addr = result.device.address
            val idx = scanResults.indexOfFirst { it.address == addr }
            val e = ScanEntry(addr, name, result.rssi)
            // Replaces an existing entry with the same address, refreshing its RSSI, or appends a
            // new one.
            if (idx >= 0) scanResults[idx] = e else scanResults.add(e)
        }
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            message = "Suche fehlgeschlagen (Code $errorCode). Ist Bluetooth an? " +
                "Auf Android 6 bis 11 muss auch der Standort eingeschaltet sein."
        }
    }

    /**
     * Saves only when the address is new, but always calls connectSaved so the chosen printer
     * starts connecting.
     */
    fun addBle(e: ScanEntry) {
        stopScan()
        if (blePrinters.none { it.address == e.address })
            blePrinters.add(BlePrinter(e.address, e.name)).also { save() }
        connectSaved()
    }
    /**
     * Stations that pointed at "ble:ADDRESS" lose their printer but keep their categories.
     */
    fun removeBle(p: BlePrinter) {
        links.remove(p.address)?.disconnect()
        blePrinters.removeAll { it.address == p.address }
        detachFromStations("ble:${p.address}"); save()
    }
    fun addLan(name: String, host: String, port: Int) {
        lanPrinters.add(LanPrinter(java.util.UUID.randomUUID().toString(),
            name.ifEmpty { host }, host.trim(), port)); save()
    }
    fun removeLan(p: LanPrinter) {
        lanPrinters.removeAll { it.id == p.id }; detachFromStations(p.id); save()
    }
    /**
     * Replaces each matching station with a copy instead of mutating it, so the snapshot list
     * reports the change.
     */
    private fun detachFromStations(printerId: String) {
        for (i in stations.indices) if (stations[i].printerId == printerId)
            stations[i] = stations[i].copy(printerId = null)
    }

    // -------- Stationen --------
    fun addStation(name: String) { stations.add(Station(java.util.UUID.randomUUID().toString(), name, null, emptySet())); save() }
    /**
     * An unknown station ID is ignored and nothing is saved.
     */
    fun updateStation(s: Station) { val i = stations.indexOfFirst { it.id == s.id }; if (i >= 0) { stations[i] = s; save() } }
    fun removeStation(s: Station) { stations.removeAll { it.id == s.id }; save() }

    /**
     * Example: two stations with category "Getränke", both on printer X, give [X]. X appears once,
     * so it prints once.
     */
    fun targetsFor(category: String): List<String> =
        stations.filter { category in it.categories && it.printerId != null }
            .mapNotNull { it.printerId }.distinct()

    /**
     * True only if at least one station has categories and a connected printer.
     */
    fun anyReady(): Boolean = stations.any { it.printerId != null && it.categories.isNotEmpty() && isConnected(it.printerId) }

    // -------- Drucken --------
    private val lanLocks = HashMap<String, Mutex>()
    /**
     * Returns false for an unknown ID or any socket error. A BLE ID delegates to its BleLink.
     */
    private suspend fun sendTo(printerId: String, data: ByteArray): Boolean {
        if (printerId.startsWith("ble:")) {
            val l = links[printerId.removePrefix("ble:")] ?: return false
            return l.send(data)
        }
        val p = lanPrinters.firstOrNull { it.id == printerId } ?: return false
        // One Mutex per WLAN printer, created under synchronized because coroutines on different
        // threads may race on the HashMap. Jobs to the same printer run one after another;
        // different printers print in parallel.
        val lock = synchronized(lanLocks) { lanLocks.getOrPut(p.id) { Mutex() } }
        return lock.withLock {
            val ok = withContext(Dispatchers.IO) {
                try {
                    java.net.Socket().use { s ->
                        s.connect(java.net.InetSocketAddress(p.host, p.port), 4000)
                        s.getOutputStream().use { o -> o.write(data); o.flush() }
                        Thread.sleep(300)
                        true
                    }
                } catch (e: Exception) { false }
            }
            // The 1500 ms pause after a success happens while the lock is still held, so the next
            // job for that printer waits as well.
            if (ok) delay(1500)
            ok
        }
    }

    /**
     * Returns false when no connected target exists or lines is empty. The same bytes are sent to
     * each target in turn, and the result is true if any target succeeded.
     */
    suspend fun printSlip(table: Int, waiter: String, category: String, lines: List<SlipLine>): Boolean {
        val targets = targetsFor(category).filter { isConnected(it) }
        if (targets.isEmpty() || lines.isEmpty()) return false
        val data = EscPos.stationSlip(clubName, table, waiter, category, lines)
        var anyOk = false
        for (t in targets) if (sendTo(t, data)) anyOk = true
        return anyOk
    }

    suspend fun test(printerId: String): Boolean =
        sendTo(printerId, EscPos.testSlip(printerName(printerId)))

    /** Alle gespeicherten Drucker-IDs (Bluetooth + WLAN). */
    fun allPrinterIds(): List<String> =
        blePrinters.map { "ble:${it.address}" } + lanPrinters.map { it.id }
    /**
     * Example: stations A (gesamtbon, printer X, connected) and B give [X]. If A's printer is
     * disconnected, the result is empty. If no station is flagged, the result is the first
     * connected printer, checked in the order BLE before WLAN.
     */
    fun gesamtTargets(): List<String> {
        val flagged = stations.filter { it.gesamtbon && it.printerId != null }
            .mapNotNull { it.printerId }.distinct().filter { isConnected(it) }
        // Niemand markiert → ersten verbundenen Drucker.
        if (flagged.isNotEmpty()) return flagged
        // Flagged stations without a connected printer block the fallback instead of redirecting
        // the slip elsewhere.
        if (stations.any { it.gesamtbon }) return emptyList()
        return allPrinterIds().firstOrNull { isConnected(it) }?.let { listOf(it) } ?: emptyList()
    }
    suspend fun printRaw(printerId: String, data: ByteArray): Boolean =
        if (isConnected(printerId)) sendTo(printerId, data) else false
    /**
     * Builds the slip once, sends it to every target from gesamtTargets, and returns true if at
     * least one print succeeded.
     */
    suspend fun printGesamt(title: String, date: java.util.Date, lines: List<GLine>, total: Double, selfOrder: Boolean = false): Boolean {
        val ts = gesamtTargets(); if (ts.isEmpty()) return false
        val data = EscPos.gesamtSlip(clubName, footerText, title, date, lines, total, selfOrder)
        var ok = false; for (t in ts) if (printRaw(t, data)) ok = true; return ok
    }
}

package at.ralremex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Zentrale Anwendungs-Sitzung: haelt den Login-/Kellner-Status
 * (Bildschirm, Lizenz, Kassen-/Kellnerwahl) an einer Stelle.
 *
 * [busy] und [error] sind der gemeinsame Lade-/Fehler-Zustand der
 * Kellner-Sitzung.
 */
class AppState(context: Context) {
    private val prefs = context.getSharedPreferences("ralremex", Context.MODE_PRIVATE)

    var screen by mutableStateOf(Screen.LOGIN)
    var license by mutableStateOf<License?>(null)
    /** Kassen-Geraetename; persistent + aenderbar. */
    var kasseName by mutableStateOf(prefs.getString("kassenname", "Kasse 1") ?: "Kasse 1")
    var waiter by mutableStateOf<Waiter?>(null)
    var table by mutableStateOf(0)
    var busy by mutableStateOf(false)
    var queuedLast by mutableStateOf(false)
    /** Quell-Artikel fuer die Zusatz-Auswahl. */
    var fuFrom by mutableStateOf<MenuItem?>(null)
    /** Aktuelle Fehlermeldung (leer = kein Fehler). */
    var error by mutableStateOf("")

    /** Hinweis (z.B. "Lizenz laeuft in N Tagen ab"). Leer = kein Hinweis. */
    var licNote by mutableStateOf("")

    val menu = mutableStateListOf<MenuItem>()
    val waiters = mutableStateListOf<Waiter>()
    /** Warenkorb: Artikel-ID -> Menge. */
    val qty = mutableStateMapOf<String, Int>()
    /** Warenkorb-Notizen: Artikel-ID -> Freitext (Extras, ...). */
    val notes = mutableStateMapOf<String, String>()
    /** Warenkorb: Artikel-ID -> Anzahl sb-Anteil (Teilmenge von qty). */
    val sbQty = mutableStateMapOf<String, Int>()

    init {
        // Gespeicherte Lizenz wiederherstellen und direkt zur Modus-Auswahl.
        val id = prefs.getString("licId", "") ?: ""
        val pin = prefs.getString("licPin", "") ?: ""
        val name = prefs.getString("licName", "") ?: ""
        // Both id and pin must be stored. isActive is set to true here without asking the server.
        if (id.isNotEmpty() && pin.isNotEmpty()) {
            // Splitting an empty string yields one empty entry, which the filter drops. An empty
            // mode list means every mode is allowed (see allows).
            val modes = (prefs.getString("licModes", "") ?: "").split(",").filter { it.isNotEmpty() }
            license = License(id, name, pin, true, modes)
            screen = Screen.MODES
        }
    }

    /** Geraetelokal gemerkte Tischanzahl. */
    var tableCount: Int
        get() = prefs.getInt("tischzahl", 20)
        set(v) { prefs.edit().putInt("tischzahl", v).apply() }

    /** Kassen-Geraetename geraetelokal merken. */
    fun saveKasseName(n: String) {
        kasseName = n
        prefs.edit().putString("kassenname", n).apply()
    }

    fun allows(mode: String): Boolean {
        val l = license ?: return false
        // An empty allowedModes list permits any mode. A missing license permits none.
        return l.allowedModes.isEmpty() || mode in l.allowedModes
    }

    /** Admin-Zugang: Terminal- ODER Kassen-Erlaubnis. */
    fun allowsAdmin(): Boolean = allows("terminal") || allows("kassa")

    /**
     * PIN anmelden: PIN pruefen, aktiv?, per Check aktuell? Bei Erfolg
     * wird die Lizenz gespeichert und die Modus-Auswahl gezeigt.
     * Fehler landen im [error]-Zustand, der Login-Screen bleibt stehen.
     */
    suspend fun login(pin: String) {
        error = ""
        busy = true
        try {
            val lic = Api.findLicense(pin)
            // Early returns still pass through finally, so busy is reset.
            if (lic == null) { error = "Ungültiger PIN"; return }
            if (!lic.isActive) { error = "Diese Lizenz ist nicht aktiv"; return }
            val check = Api.checkLicense(lic)
            if (check.error != null) { error = check.error; return }
            prefs.edit()
                .putString("licId", lic.id).putString("licPin", lic.pin)
                .putString("licName", lic.name)
                .putString("licModes", lic.allowedModes.joinToString(","))
                .apply()
            license = lic
            screen = Screen.MODES
        } catch (e: Exception) {
            // The server message is cut to 80 characters.
            error = "Keine Verbindung zum Server (${(e.message ?: "Fehler").take(80)})"
        } finally {
            busy = false
        }
    }

    /**
     * Prueft die gespeicherte Lizenz live gegen den Server:
     * ungueltig -> automatisch ausloggen + Meldung. Ablauf in
     * den naechsten 14 Tagen -> [licNote] (Hinweis). Bei Netzfehler (oder
     * Notfall-Lizenz) bleibt man angemeldet.
     * Tut nichts ohne gespeicherte Lizenz.
     */
    suspend fun checkLicenseNow() {
        val l = license ?: return
        // The emergency license "LOKAL" is never checked against the server, so it cannot be
        // logged out from here.
        if (l.id == "LOKAL") return
        // A network failure returns without changing any state, so the session stays logged in.
        val c = try { Api.checkLicense(l) } catch (e: Exception) { return }  // Netz egal -> bleiben
        // The error is set after logout(), which does not touch it, so the message stays visible
        // on the login screen.
        if (c.error != null) { logout(); error = c.error; return }
        // Only 0 to 14 remaining days show the note: daysLeft 3 gives "3 Tag(en)", while 15 or a
        // negative value clears it.
        licNote = if (c.daysLeft in 0..14)
            "⚠ Lizenz läuft in ${c.daysLeft} Tag(en) ab – bitte verlängern." else ""
    }

    /**
     * Startet den Notfall-Kellner ohne Server-Lizenz.
     * Kein persistenter Login.
     */
    fun enterEmergencyClient() {
        error = ""
        // This license is never written to prefs, so it is not restored on the next start and only
        // allows "kellner".
        license = License("LOKAL", "Notfallmodus", "", true, listOf("kellner"))
        screen = Screen.MODES
    }

    /** Kellner-Sitzung verlassen: Lizenz vergessen, zurueck zum Login. */
    fun logout() {
        Emergency.disconnectClient()
        licNote = ""
        // Only the licence keys go; the device's "kassenname" and "tischzahl" stay.
        prefs.edit().remove("licId").remove("licPin").remove("licName").remove("licModes").apply()
        license = null
        waiter = null
        menu.clear(); waiters.clear(); clearCart()
        screen = Screen.LOGIN
    }

    /**
     * Kellner- und Menudaten laden.
     * Setzt [busy] waehrend des Ladens und meldet Fehler ueber [error].
     */
    suspend fun loadKellnerData() {
        val l = license ?: return
        error = ""
        busy = true
        try {
            val w = Api.loadWaiters(l.pin)
            val m = Api.loadMenu(l.pin)
            waiters.clear(); waiters.addAll(w)
            menu.clear(); menu.addAll(m)
        } catch (e: Exception) {
            error = "Daten konnten nicht geladen werden (${(e.message ?: "Fehler").take(80)})"
        } finally {
            busy = false
        }
    }

    /** Menu aktualisieren. Haelt den bisherigen Stand bei Fehler. */
    suspend fun refreshMenu() {
        val l = license ?: return
        try {
            val m = Api.loadMenu(l.pin)
            menu.clear(); menu.addAll(m)
        } catch (_: Exception) {}
    }

    /** Aktuelle Warenkorb-Zeilen aus den drei Zustandskarten. */
    fun cartLines(): List<CartLine> = menu
        .filter { (qty[it.id] ?: 0) > 0 }
        .map { CartLine(it, qty[it.id] ?: 0, notes[it.id] ?: "", minOf(sbQty[it.id] ?: 0, qty[it.id] ?: 0)) }

    /** Warenkorb-Summe ohne sb-Anteil, auf zwei Stellen gerundet. */
    fun cartTotal(): Double =
        r2(cartLines().sumOf { it.item.price * (it.qty - it.sb) })

    /** Wert des sb-Anteils des Warenkorbs. */
    fun cartSbTotal(): Double =
        r2(cartLines().sumOf { it.item.price * it.sb })

    /** Artikel in den Warenkorb legen; respektiert den Restbestand. */
    fun add(item: MenuItem) {
        val cur = qty[item.id] ?: 0
        val rem = item.remaining
        if (!item.isOrderable) return
        // A null remaining means there is no limit. With remaining 3 and 3 already in the cart,
        // the tap is ignored.
        if (rem != null && cur >= rem) return
        qty[item.id] = cur + 1
    }

    fun remove(item: MenuItem) {
        val cur = qty[item.id] ?: 0
        // Removing the last unit also drops that item's note and sb count.
        if (cur <= 1) { qty.remove(item.id); notes.remove(item.id); sbQty.remove(item.id) }
        else { qty[item.id] = cur - 1; if ((sbQty[item.id] ?: 0) > cur - 1) sbQty[item.id] = cur - 1 }
    }

    fun clearCart() { qty.clear(); notes.clear(); sbQty.clear() }

    /**
     * Bestellung absenden und bei Erfolg den Kassieren-Bildschirm zeigen.
     * Bei einer Exception bleibt der Warenkorb erhalten und eine Meldung
     * erscheint.
     *
     * @return true bei Erfolg (Screen wurde zu CASH gewechselt),
     * false sonst.
     */
    suspend fun submit(): Boolean {
        val l = license ?: return false
        val w = waiter ?: return false
        // Table 0 counts as "no table chosen". In that case, or with an empty cart, nothing is
        // sent and error is left untouched.
        if (cartLines().isEmpty() || table <= 0) return false
        error = ""
        busy = true
        try {
            // Frischer Menu-Snapshot vor dem Senden, damit Aktivierung /
            // Ausverkauf zwischen Auswahl und Senden erkannt wird.
            try {
                // If this fails, validation runs against the previous menu.
                val fresh = Api.loadMenu(l.pin)
                menu.clear(); menu.addAll(fresh)
            } catch (_: Exception) { /* Fallback: bisheriger Menu-Stand */ }

            val problems = mutableListOf<String>()
            cartLines().forEach { line ->
                val item = line.item
                val rem = item.remaining
                when {
                    !item.isOrderable -> {
                        problems += "${item.name}: ${item.unavailableReason ?: "nicht verfügbar"}"
                        qty.remove(item.id); notes.remove(item.id); sbQty.remove(item.id)
                    }
                    rem != null && line.qty > rem -> {
                        problems += "${item.name}: nur noch $rem verfügbar"
                        // With rem 0 the entry stays at 0 and drops out of cartLines().
                        qty[item.id] = rem
                    }
                }
            }
            if (problems.isNotEmpty()) {
                error = "Bestellung angepasst – bitte prüfen und erneut senden. " +
                    problems.joinToString("; ")
                // Nothing is sent. The adjusted cart stays in place so it can be checked before
                // resending.
                return false
            }

            val lines = cartLines()
            // Every line may have been removed during the adjustment.
            if (lines.isEmpty()) return false
            val sent = Api.sendOrder(l, table, w.name, lines)
            queuedLast = OfflineQueue.lastQueued

            // Gesendete Bestellung zum Kassieren oeffnen.
            Kl.open(parseOrder(sent), false)

            // The cart is cleared only after sending and opening have both succeeded. Any earlier
            // exception keeps it.
            clearCart()
            // Restbestand nach der Bestellung auffrischen (best-effort).
            try { val fresh = Api.loadMenu(l.pin); menu.clear(); menu.addAll(fresh) }
            catch (_: Exception) { }
            screen = Screen.CASH
            return true
        } catch (e: Exception) {
            // Die Bestellung bleibt im Warenkorb und eine klare
            // Fehlermeldung erscheint.
            error = "Senden fehlgeschlagen – Bestellung bleibt erhalten, bitte " +
                "nochmal versuchen (${(e.message ?: "Fehler").take(80)})"
            return false
        } finally {
            busy = false
        }
    }
}

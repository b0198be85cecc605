/*
 * Observable menu state plus the server calls that read and write menu records, using the license
 * PIN. reload fills the items, deposit and receipt texts. save, saveItem and delete report failure
 * as a message or false. Because the fields are Compose state, UI that reads them recomposes on
 * change.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Date

/** Live-Zustand der Speisekarte (Felder als State → Compose recomposed). */
object Me {
    val items = mutableStateListOf<MenuItem>()
    var err by mutableStateOf("")
    var msg by mutableStateOf("")
    var deposit by mutableStateOf(0.0)
    // Beleg-Kopf / Fuß
    var club by mutableStateOf("")
    var footer by mutableStateOf("")

    /**
     * Replaces items with the server menu, then reads the deposit and receipt texts from the raw
     * license; missing keys fall back to 0.0 or empty. Any exception sets err, and if the license
     * call fails the new items are already in place.
     */
    suspend fun reload(lic: License) {
        try {
            val m = Api.loadMenu(lic.pin)
            items.clear(); items.addAll(m)
            val li = Api.loadLicenseRaw(lic)  // Pfand + Beleg-Kopf/Fuß
            deposit = li.optDouble("depositAmount", 0.0)
            club = li.optString("receiptClubName", "")
            footer = li.optString("receiptFooterText", "")
            err = ""
        } catch (e: Exception) { err = "Laden fehlgeschlagen (Verbindung?)." }
    }

    /**
     * Returns null on success, otherwise an error text. A non-null id patches that record;
     * otherwise body gains the license id and is posted as a new record.
     */
    suspend fun save(lic: License, id: String?, body: JSONObject): String? {
        return try {
            if (id != null) Api.request("PATCH", "/api/collections/menu/records/$id", lic.pin, body = body)
            else { body.put("license", lic.id); Api.request("POST", "/api/collections/menu/records", lic.pin, body = body) }
            null
        } catch (e: Exception) { "Speichern fehlgeschlagen: ${e.message ?: ""}" }
    }

    /**
     * Artikel aus dem Formular speichern (item null = neu anlegen); true bei Erfolg.
     * Ein Timer (Minuten) sperrt den Artikel bis dahin, danach ist er automatisch wieder frei.
     */
    suspend fun saveItem(lic: License, item: MenuItem?, name: String, price: Double, cat: String, deposit: Boolean,
                         bonFor: String, followUp: List<String>, avail: Boolean, timerMin: Int, limit: Int, sold: Int): Boolean {
        // With timerMin 15, blockedUntil is now plus 900000 ms, formatted by Api.pbString; 0 or
        // less sends an empty string. followUp ["a","b"] becomes "a,b".
        val body = JSONObject()
            .put("name", name).put("price", price).put("category", cat)
            .put("hasDeposit", deposit).put("bonFor", bonFor).put("followUp", followUp.joinToString(","))
            .put("isAvailable", avail)
            .put("blockedUntil", if (timerMin > 0) Api.pbString(Date(System.currentTimeMillis() + timerMin * 60000L)) else "")
            .put("stockLimit", limit).put("soldCount", sold)
        // True exactly when save returned null.
        return save(lic, item?.id, body) == null
    }

    /**
     * Returns null on success, otherwise a message carrying the exception text.
     */
    suspend fun delete(lic: License, id: String): String? = try {
        Api.request("DELETE", "/api/collections/menu/records/$id", lic.pin); null
    } catch (e: Exception) { "Löschen fehlgeschlagen: ${e.message ?: ""}" }
}

fun Me.setErr(s: String) { err = s }
fun Me.setMsg(s: String) { msg = s }

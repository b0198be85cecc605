/*
 * Holds the self-order tab's state in a singleton: license id, guest and kitchen keys, pause flag
 * and waiter list, with Compose state for the fields the UI observes. load fills the keys and
 * pause flag, then refreshes the waiters even if that first step failed. The add, patch and delete
 * methods each reload the whole waiter list after their request. Write methods return null on
 * success or an error text, and pdf needs load to have run first because every QR encodes selfUrl.
 */
package at.ralremex.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Reine Android-Logik für den Selbstbestell-Tab. PDF via PdfDocument, QR via zxing. */
object SelfOrderManager {
    /**
     * Plain fields, not Compose state: set by load and read only when a URL is built.
     */
    var licId = ""
    var guestKey = ""
    var kitchenKey = ""
    var paused by mutableStateOf(false)
    val waiters = mutableStateListOf<WaiterRec>()
    var err by mutableStateOf(""); var msg by mutableStateOf("")

    /**
     * Table number and guest key are inserted unencoded, so an empty key yields an empty key
     * parameter.
     */
    fun selfUrl(n: Int) = "https://app.orders.example?tenant=$licId&table=$n&guest=1&key=$guestKey"
    fun kitchenUrl() = "https://app.orders.example?kitchen=1&tenant=$licId&key=$kitchenKey"

    suspend fun load(lic: License) {
        try {
            val r = Api.loadLicenseRaw(lic)
            licId = r.optString("id"); guestKey = r.optString("guestKey", ""); kitchenKey = r.optString("kitchenKey", "")
            paused = r.optBoolean("selfOrderPaused", false); err = ""
        } catch (_: Exception) { err = "Laden fehlgeschlagen (Verbindung?)." }
        loadWaiters(lic)
    }

    suspend fun loadWaiters(lic: License) {
        try {
            // Pages are fetched until p reaches totalPages, which defaults to 1 when missing; for
            // example, 450 records at 200 per page give three requests.
            val all = JSONArray(); var p = 1
            while (true) {
                val r = Api.request("GET", "/api/collections/waiters/records", lic.pin,
                    mapOf("perPage" to "200", "page" to "$p", "sort" to "created"))
                val items = r.optJSONArray("items")
                if (items != null) for (i in 0 until items.length()) all.put(items.getJSONObject(i))
                if (p >= r.optInt("totalPages", 1)) break; p++
            }
            val out = ArrayList<WaiterRec>()
            for (i in 0 until all.length()) {
                // Records without a name are dropped.
                val o = all.getJSONObject(i); if (o.optString("name").isEmpty()) continue
                out.add(WaiterRec(o.optString("id"), o.optString("name"), o.optString("qrCode", ""), o.optBoolean("isActive", false)))
            }
            // The list is replaced only after every page succeeded, so an error keeps the old
            // entries.
            waiters.clear(); waiters.addAll(out)
        } catch (e: Exception) { err = "Kellnerliste konnte nicht geladen werden." }
    }

    suspend fun setPause(lic: License, v: Boolean): String? = try {
        // paused changes only after the patch request returned without throwing.
        Api.patchLicense(lic, JSONObject().put("selfOrderPaused", v)); paused = v
        msg = if (v) "Selbstbestellung pausiert." else "Selbstbestellung ist wieder aktiv."; null
    } catch (e: Exception) { "Fehler: ${e.message ?: ""}" }

    suspend fun addWaiter(lic: License, name: String): String? = try {
        val b = JSONObject(); b.put("license", lic.id); b.put("name", name)
        // Each new waiter gets a fresh upper-case random UUID as its QR value.
        b.put("qrCode", java.util.UUID.randomUUID().toString().uppercase()); b.put("isActive", true)
        Api.request("POST", "/api/collections/waiters/records", lic.pin, body = b)
        loadWaiters(lic); msg = "Kellner „$name“ angelegt."; null
    } catch (e: Exception) { "Anlegen fehlgeschlagen: ${e.message ?: ""}" }

    suspend fun patchWaiter(lic: License, w: WaiterRec, b: JSONObject): String? = try {
        Api.request("PATCH", "/api/collections/waiters/records/" + w.id, lic.pin, body = b)
        loadWaiters(lic); null
    } catch (e: Exception) { "Speichern fehlgeschlagen: ${e.message ?: ""}" }

    suspend fun deleteWaiter(lic: License, w: WaiterRec): String? = try {
        Api.request("DELETE", "/api/collections/waiters/records/" + w.id, lic.pin)
        loadWaiters(lic); msg = "Kellner „${w.name}“ gelöscht."; null
    } catch (e: Exception) { "Löschen fehlgeschlagen: ${e.message ?: ""}" }

    // ── PDF (A4, 8 QR-Codes/Seite) ──
    @Throws(WriterException::class)
    private fun matrix(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))

    fun pdf(n: Int): ByteArray {
        // A4 in points, split into 2 columns × 4 rows of 297.5 × 210.5 cells.
        val doc = PdfDocument(); val W = 595; val H = 842; val cw = W / 2f; val ch = H / 4f
        val black = Paint().apply { color = Color.BLACK }
        val big = Paint().apply { textSize = 26f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        val mid = Paint().apply { textSize = 12f; textAlign = Paint.Align.CENTER }
        val sm = Paint().apply { textSize = 8f; color = 0xFF777777.toInt(); textAlign = Paint.Align.CENTER }
        var pageNo = 0; var page: PdfDocument.Page? = null
        for (i in 1..n) {
            // Table 10 gives slot 1: column 1, row 0 on page 2.
            val slot = ((i - 1) % 8)
            if (slot == 0) {
                // PdfDocument allows only one open page, so the previous page is finished first.
                pageNo++; if (page != null) doc.finishPage(page)
                val info = PdfDocument.PageInfo.Builder(W, H, pageNo).create()
                page = doc.startPage(info)
            }
            val col = slot % 2; val row = slot / 2
            val left = col * cw; val top = row * ch
            // Size 0 makes zxing return the matrix at its natural module count plus the 1-module
            // margin; q scales it to 120 pt, e.g. 31 modules give q ≈ 3.87, centred horizontally
            // 14 pt below the cell top.
            val m = matrix(selfUrl(i)); val size = 120f; val q = size / m.width; val ox = left + (cw - size) / 2f; val oy = top + 14f
            for (y in 0 until m.height) for (x in 0 until m.width) {
                // The 0.3 pt overlap keeps hairline gaps from showing between adjacent modules.
                if (m.get(x, y)) page!!.canvas.drawRect(ox + x * q, oy + y * q, ox + (x + 1) * q + 0.3f, oy + (y + 1) * q + 0.3f, black)
            }
            page!!.canvas.drawText("Tisch $i", left + cw / 2f, oy + size + 28f, big)
            page.canvas.drawText("Scannen & bestellen", left + cw / 2f, oy + size + 44f, mid)
            page.canvas.drawText("Bestellsystem OrderApp · orders.example", left + cw / 2f, oy + size + 58f, sm)
        }
        // Closes the last page; with n ≤ 0 no page is ever started.
        if (page != null) doc.finishPage(page)
        val out = ByteArrayOutputStream(); doc.writeTo(out); doc.close()
        return out.toByteArray()
    }
}

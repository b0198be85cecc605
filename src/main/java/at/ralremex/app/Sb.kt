/*
 * Loads, saves and prints special bons, keeping the server list, the last saved bon and the status
 * texts as Compose state that the UI can observe. list replaces saved with up to 15 records,
 * newest first, and sets err if anything fails. save posts one record, stores the parsed reply in
 * last, reloads the list and then sets msg. pdf draws cut-out vouchers three across and nine down,
 * 27 to a page, with food pages before drink pages. It ends with a summary page and returns the
 * whole PDF as bytes.
 */
package at.ralremex.app

import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Sb {
    val saved = mutableStateListOf<SBon>()
    var msg by mutableStateOf(""); var err by mutableStateOf("")
    var last by mutableStateOf<SBon?>(null)
    /**
     * A missing or unparsable timestamp falls back to the current time. With org.json, missing
     * counts read as 0 and missing prices read as NaN.
     */
    private fun parse(it: JSONObject) = SBon(Api.parseDate(it.optString("timestamp", "")) ?: Date(), it.optString("groupName"),
        it.optString("freeText", ""), it.optInt("foodCount"), it.optDouble("foodPrice"), it.optInt("drinkCount"),
        it.optDouble("drinkPrice"), it.optDouble("total"), it.optString("id"))
    /**
     * Failures are caught here and only set err, so callers such as save never see an exception
     * from the reload.
     */
    suspend fun list(lic: License) { try {
        val r = Api.request("GET", "/api/collections/specialbons/records", lic.pin, mapOf("perPage" to "15", "sort" to "-timestamp"))
        val a = r.optJSONArray("items") ?: JSONArray()
        saved.clear(); saved.addAll((0 until a.length()).map { parse(a.getJSONObject(it)) })
    } catch (e: Exception) { err = "Liste konnte nicht geladen werden." } }
    /**
     * Returns null on success and a user-facing error text on failure. err is cleared before the
     * reload, so a failed reload still leaves its own err text.
     */
    suspend fun save(lic: License, group: String, free: String, fc: Int, fp: Double, dc: Int, dp: Double, total: Double): String? {
        // The timestamp is the device's current time when the record is posted, not a server
        // value.
        val b = JSONObject(); b.put("license", lic.id); b.put("timestamp", Api.pbString(Date())); b.put("groupName", group); b.put("freeText", free)
        b.put("foodCount", fc); b.put("foodPrice", fp); b.put("drinkCount", dc); b.put("drinkPrice", dp); b.put("total", total)
        return try {
            val r = Api.request("POST", "/api/collections/specialbons/records", lic.pin, body = b)
            last = parse(r); err = ""; list(lic); msg = "Sonderbon für „$group“ (${euro(total)}) gespeichert."; null
        } catch (e: Exception) { "Speichern fehlgeschlagen (Verbindung?)." }
    }

    fun pdf(x: SBon): ByteArray {
        val doc = android.graphics.pdf.PdfDocument(); val W = 595; val H = 842; val mx = 24f; val my = 28f
        // On an A4 page of 595 x 842 points, each cell is (595-48)/3 ≈ 182.3 wide and (842-56)/9 ≈
        // 87.3 high.
        val cw = (W - 2 * mx) / 3; val ch = (H - 2 * my) / 9; val ds = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(x.ts)
        val dash = android.graphics.Paint().apply { style = android.graphics.Paint.Style.STROKE; strokeWidth = .8f; color = 0xFF666666.toInt()
            pathEffect = android.graphics.DashPathEffect(floatArrayOf(5f, 4f), 0f) }
        val bold = android.graphics.Paint().apply { textSize = 11f; typeface = Typeface.DEFAULT_BOLD }
        val big = android.graphics.Paint().apply { textSize = 22f; typeface = Typeface.DEFAULT_BOLD }
        val normal = android.graphics.Paint().apply { textSize = 9f }
        val small = android.graphics.Paint().apply { textSize = 7.5f; color = 0xFF444444.toInt() }
        var pageNo = 1
        // Drops characters from the end until the text fits the width, always keeping at least one
        // character.
        fun cut(p: android.graphics.Paint, s: String, w: Float): String { var t = s; while (t.length > 1 && p.measureText(t) > w) t = t.dropLast(1); return t }
        // Draws one page per 27 bons (3 x 9 grid) and returns the next page number
        fun bons(startPage: Int, label: String, cnt: Int, price: Double): Int {
            if (cnt <= 0) return startPage
            // Serial numbers are padded to at least three digits, or to the digit count of cnt.
            // For example, cnt=5 gives "Nr. 001 / 005" and cnt=1200 pads to four digits.
            val wd = maxOf(3, cnt.toString().length); var i = 1; var pg = startPage
            while (i <= cnt) {
                val page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, pg++).create())
                // Cells fill row by row. For example, k=4 gives column 1 and row 1, and k=26 is
                // the bottom-right cell.
                for (k in 0 until 27) { if (i > cnt) break
                    val col = k % 3; val row = k / 3; val l = mx + col * cw; val t = my + row * ch
                    page.canvas.drawRect(l + 2, t + 2, l + cw - 2, t + ch - 2, dash)
                    page.canvas.drawText(cut(bold, x.group, cw - 16), l + 8, t + 18, bold)
                    page.canvas.drawText("1x $label", l + 8, t + 44, big)
                    page.canvas.drawText("Wert ${String.format(Locale.GERMANY, "%.2f EUR", price)}", l + 8, t + 58, normal)
                    page.canvas.drawText(cut(small, "Nr. ${i.toString().padStart(wd, '0')} / ${cnt.toString().padStart(wd, '0')} · $ds${if (x.free.isNotEmpty()) " · ${x.free}" else ""}", cw - 16), l + 8, t + 72, small)
                    i++ }
                doc.finishPage(page) }
            return pg
        }
        // Page numbers carry on from the food pages. With fc=30, food uses pages 1–2, drinks start
        // on page 3, and the summary follows the last drink page.
        pageNo = bons(pageNo, "Essen", x.fc, x.fp); pageNo = bons(pageNo, "Getraenk", x.dc, x.dp)
        // Uebersichts-Seite
        val page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, pageNo).create())
        val h1 = android.graphics.Paint().apply { textSize = 18f; typeface = Typeface.DEFAULT_BOLD }
        val t = android.graphics.Paint().apply { textSize = 11f }; val tb = android.graphics.Paint().apply { textSize = 11f; typeface = Typeface.DEFAULT_BOLD }
        var y = 80f
        page.canvas.drawText("Gesamtrechnung Sonderbons", 50f, y, h1); y += 30
        page.canvas.drawText(x.group, 50f, y, tb); y += 16
        if (x.free.isNotEmpty()) { page.canvas.drawText(x.free, 50f, y, t); y += 16 }
        page.canvas.drawText("Datum: $ds", 50f, y, t); y += 30
        page.canvas.drawText("Position", 50f, y, tb); page.canvas.drawText("Menge x Preis", 250f, y, tb); page.canvas.drawText("Betrag", 480f, y, tb); y += 18
        fun line(name: String, qty: String, amount: Double) { page.canvas.drawText(name, 50f, y, t); page.canvas.drawText(qty, 250f, y, t); page.canvas.drawText(pdfEur(amount), 480f, y, t); y += 16 }
        // Each summary line is shown only when its count is above zero. The total printed below
        // comes from the stored x.total, not from adding up these lines.
        if (x.fc > 0) line("Essensbons", "${x.fc} x ${pdfEur(x.fp)}", r2(x.fc * x.fp)); if (x.dc > 0) line("Getraenkebons", "${x.dc} x ${pdfEur(x.dp)}", r2(x.dc * x.dp))
        y += 8; page.canvas.drawText("Gesamtsumme", 50f, y, tb); page.canvas.drawText(pdfEur(x.total), 480f, y, tb); y += 36
        page.canvas.drawText("Kleinunternehmer gemaess § 6 Abs. 1 Z 27 UStG - keine Umsatzsteuer ausgewiesen.", 50f, y, small); y += 24
        page.canvas.drawText("Erstellt mit RalreMex · kassenapp.example", 50f, y, small)
        doc.finishPage(page)
        // The document is written out in full before it is closed, and the caller gets the
        // finished bytes.
        val bos = ByteArrayOutputStream(); doc.writeTo(bos); doc.close(); return bos.toByteArray()
    }
    /**
     * The German locale uses a decimal comma, so 3.5 becomes "3,50 EUR".
     */
    private fun pdfEur(v: Double) = String.format(Locale.GERMANY, "%.2f EUR", v)
}

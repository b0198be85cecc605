/*
 * Builds CSV and PDF exports of booking accounts: either one account's itemised orders, or a
 * summary row per account. ordersOf matches orders to an account by accId and sorts them by
 * timestamp, and lineSum and sum supply the amounts. CSV text is built in a StringBuilder with
 * semicolon separators and CRLF line ends, then handed to Export.csvBytes. PDF output goes through
 * Doc, which holds the current page and a y cursor. newPage or ensure must run before any drawing,
 * and bytes finishes the last page and closes the document.
 */
package at.ralremex.app

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Export der Kontenübersicht als CSV / PDF. Eine Zeile pro Buchung
 * (CSV) bzw. Blocklayout pro Beleg inkl. Position-Summen (PDF).
 */
object KontoExp {

    /**
     * The German locale gives a decimal comma, so 3.5 becomes "3,50" and does not clash with the
     * semicolon separator.
     */
    private fun num(v: Double) = String.format(Locale.GERMANY, "%.2f", v)
    /**
     * Wraps the value in quotes and doubles inner quotes, so He"llo becomes "He""llo" and any
     * semicolons inside stay in one cell.
     */
    private fun q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    fun typeText(a: TAccount) =
        if (a.type == "tisch" || a.type == "table") "Tisch" else "Organisation"

    fun fileName(a: TAccount, ext: String): String {
        // Each run of characters other than ASCII word characters, umlauts, ß and hyphen becomes a
        // single underscore, so "Tisch 5/A" becomes "Tisch_5_A".
        val safe = a.name.replace(Regex("[^\\w\u00E4\u00F6\u00FC\u00C4\u00D6\u00DC\u00DF-]+"), "_")
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())
        return "Konto_${safe}_$d.$ext"
    }

    /**
     * Sonderbon lines are still listed but add 0 to every total; a normal line with price 2.5 and
     * qty 3 adds 7.5.
     */
    fun lineSum(i: TItem) = if (i.sonder) 0.0 else i.price * i.qty
    fun sum(orders: List<TOrder>) = r2(orders.sumOf { o -> o.items.sumOf { lineSum(it) } })
    fun ordersOf(a: TAccount, all: List<TOrder>) = all.filter { it.accId == a.id }.sortedBy { it.ts.time }

    // ---------- CSV (eine Zeile pro Buchung) ----------

    fun csv(lic: String, a: TAccount, all: List<TOrder>): ByteArray {
        val sep = ";"
        val sb = StringBuilder()
        sb.append(q("$lic – Konto ${a.name}")).append("\r\n\r\n")
        sb.append("Datum;Uhrzeit;Tisch;Kellner;Artikel;Menge;Einzelpreis;Gesamt\r\n")
        // The grand total is accumulated from the unrounded line sums.
        var total = 0.0
        ordersOf(a, all).forEach { o ->
            o.items.forEach { i ->
                val s = lineSum(i); total += s
                val cells = listOf(admD(o.ts), admT(o.ts), o.table, q(o.waiter),
                    q(i.name + if (i.sonder) " (Sonderbon)" else ""),
                    i.qty.toString(), num(i.price), num(s))
                sb.append(cells.joinToString(sep)).append("\r\n")
            }
        }
        // Seven separators after "Summe" put the total in column eight, under the Gesamt header.
        sb.append("\r\nSumme").append(sep).append(sep).append(sep).append(sep)
            .append(sep).append(sep).append(sep).append(num(total)).append("\r\n")
        return Export.csvBytes(sb.toString())
    }

    /** Übersicht aller Konten. */
    fun csvAll(lic: String, accts: List<TAccount>, all: List<TOrder>): ByteArray {
        val sep = ";"
        val sb = StringBuilder()
        sb.append(q("$lic – Konten")).append("\r\n\r\n")
        sb.append("Konto;Art;Status;Buchungen;Summe;Abgerechnet am;Betrag;Bezahlt per;Notiz\r\n")
        var total = 0.0
        accts.forEach { a ->
            val os = ordersOf(a, all); val s = sum(os); total += s
            val cells = listOf(q(a.name), typeText(a), if (a.open) "offen" else "abgerechnet",
                os.size.toString(), num(s),
                a.settledAt?.let { admD(it) } ?: "",
                if (a.open) "" else num(a.settledAmount),
                if (a.open) "" else (if (a.settledMethod == "bar") "bar" else "Überweisung"),
                q(a.settledNote))
            sb.append(cells.joinToString(sep)).append("\r\n")
        }
        // Four separators place the total in column five, under the Summe header.
        sb.append("\r\nSumme").append(sep).append(sep).append(sep).append(sep)
            .append(num(total)).append("\r\n")
        return Export.csvBytes(sb.toString())
    }

    // ---------- PDF ----------

    private fun stamp() = admD(Date()) + " " + admT(Date())

    fun pdf(lic: String, a: TAccount, all: List<TOrder>): ByteArray {
        val d = Doc()
        d.newPage()
        d.y += 14f
        d.text("$lic – Kontoauszug", d.m, d.big)
        d.y += 16f
        d.text("Konto: ${a.name} (${typeText(a)})", d.m, d.b); d.y += 12f
        d.text("Stand: ${stamp()}", d.m)
        d.y += 20f
        pdfHead(d)
        var total = 0.0
        ordersOf(a, all).forEach { o ->
            o.items.forEachIndexed { idx, i ->
                if (d.y + 14 > d.h - 40) { d.newPage(); d.y += 10f; pdfHead(d) }
                val s = lineSum(i); total += s
                // Date, table and waiter are drawn only on an order's first item, so its other
                // items appear as continuation rows.
                if (idx == 0) {
                    d.text("${admD(o.ts)} ${admT(o.ts)}", d.m)
                    // maxW truncates with an ellipsis so the text stays inside its column, for
                    // example 130 to 168 before the waiter column at 170.
                    d.text("Tisch ${o.table}", 130f, maxW = 38f)
                    d.text(o.waiter, 170f, maxW = 76f)
                }
                d.text(i.name + if (i.sonder) " (Sonderbon)" else "", 250f, maxW = 170f)
                d.text("${i.qty}×", 470f, right = true)
                d.text(euro(s), d.w - d.m, right = true)
                d.y += 12f
            }
        }
        // Keeps the rule, the sum and the settlement line together, starting a new page if 40pt no
        // longer fit.
        d.ensure(40f)
        d.rule(); d.y += 14f
        d.text("Summe", d.m, d.b)
        d.text(euro(total), d.w - d.m, d.b, true)
        d.y += 18f
        // Settled accounts show the recorded settledAmount, which is kept apart from the computed
        // total; open accounts show the total as the amount due.
        if (!a.open) {
            d.text("Abgerechnet am ${a.settledAt?.let { admD(it) } ?: ""}: ${euro(a.settledAmount)} " +
                "(${if (a.settledMethod == "bar") "bar" else "Überweisung"})" +
                if (a.settledNote.isNotEmpty()) " – ${a.settledNote}" else "", d.m)
        } else {
            d.text("Zu überweisen: ${euro(total)}", d.m, d.b)
        }
        return d.bytes()
    }

    private fun pdfHead(d: Doc) {
        d.ensure(20f)
        d.text("Datum", d.m, d.b); d.text("Tisch", 130f, d.b); d.text("Kellner", 170f, d.b)
        d.text("Artikel", 250f, d.b); d.text("Menge", 470f, d.b, true); d.text("Betrag", d.w - d.m, d.b, true)
        d.rule(); d.y += 14f
    }

    fun pdfAll(lic: String, accts: List<TAccount>, all: List<TOrder>): ByteArray {
        val d = Doc()
        d.newPage()
        d.y += 14f
        d.text("$lic – Konten", d.m, d.big)
        d.y += 14f
        d.text("Stand: ${stamp()}", d.m)
        d.y += 20f
        accountsHead(d)
        var total = 0.0
        accts.forEach { a ->
            if (d.y + 14 > d.h - 40) { d.newPage(); d.y += 10f; accountsHead(d) }
            val os = ordersOf(a, all); val s = sum(os); total += s
            d.text(a.name, d.m, maxW = 185f)
            d.text(typeText(a), 230f)
            // The date suffix belongs to the else branch only, so open accounts show just "offen".
            d.text(if (a.open) "offen" else "abgerechnet" + (a.settledAt?.let { " ${admD(it)}" } ?: ""),
                310f, maxW = 100f)
            d.text("${os.size}", 430f, right = true)
            d.text(euro(s), d.w - d.m, right = true)
            d.y += 12f
        }
        d.ensure(30f)
        d.rule(); d.y += 14f
        d.text("Summe", d.m, d.b)
        d.text(euro(total), d.w - d.m, d.b, true)
        return d.bytes()
    }

    private fun accountsHead(d: Doc) {
        d.text("Konto", d.m, d.b); d.text("Art", 230f, d.b); d.text("Status", 310f, d.b)
        d.text("Buchungen", 430f, d.b, true); d.text("Summe", d.w - d.m, d.b, true)
        d.rule(); d.y += 14f
    }

    /** Seitenweises PDF-Zeichnen (A4, 595x842 pt, eine Richtung von oben nach unten). */
    private class Doc {
        val doc = PdfDocument()
        /**
         * A4 size in PDF points.
         */
        val w = 595; val h = 842
        /**
         * Used as the left x, as the right edge w - m, and as the starting y of each page.
         */
        val m = 36f
        val p = Paint().apply { typeface = Typeface.SANS_SERIF; textSize = 9f }
        val b = Paint(p).apply { typeface = Typeface.DEFAULT_BOLD }
        val big = Paint(b).apply { textSize = 16f }
        /**
         * 1-based page number, passed to PageInfo and printed in the footer.
         */
        var page = 0
        var pg: PdfDocument.Page? = null
        /**
         * Baseline of the next text; callers advance it themselves after each row.
         */
        var y = 0f

        fun newPage() {
            // The previous page gets its footer before it is finished, because a finished page can
            // no longer be drawn on.
            pg?.let { footer(); doc.finishPage(it) }
            page++
            pg = doc.startPage(PdfDocument.PageInfo.Builder(w, h, page).create())
            y = m
        }
        fun footer() {
            pg?.canvas?.drawText("Seite $page", w - m - 40, (h - 18).toFloat(), p)
        }
        /**
         * Also opens the first page when none has been started.
         */
        fun ensure(need: Float) { if (pg == null || y + need > h - 40) newPage() }
        fun text(s: String, x: Float, paint: Paint = p, right: Boolean = false, maxW: Float = 0f) {
            var t = s
            if (maxW > 0f) {
                // breakText returns how many characters fit in maxW; if 20 characters are given
                // and 12 fit, 11 are kept and "…" is appended.
                val n = paint.breakText(t, true, maxW, null)
                if (n < t.length) t = t.substring(0, maxOf(0, n - 1)) + "…"
            }
            // With right set, x is the right edge and the text starts its measured width to the
            // left of it.
            val xx = if (right) x - paint.measureText(t) else x
            // Throws if no page has been started yet.
            pg!!.canvas.drawText(t, xx, y, paint)
        }
        fun rule() { pg!!.canvas.drawLine(m, y + 3, w - m, y + 3, p) }
        /**
         * Closes the PdfDocument after writing, so a Doc can produce bytes only once.
         */
        fun bytes(): ByteArray {
            pg?.let { footer(); doc.finishPage(it) }
            val bos = ByteArrayOutputStream()
            doc.writeTo(bos); doc.close()
            return bos.toByteArray()
        }
    }
}

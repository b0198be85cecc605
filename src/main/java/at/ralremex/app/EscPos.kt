package at.ralremex.app

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ESC/POS-Bytes für Küchen-, Kassen- und Testbons (58-mm-Papier, 32 Zeichen je Zeile).
 * [charset] ist der Index in [charsetNames]: 0 = „Ersatz“ (ä→ae, ö→oe, ü→ue, ß→ss, reines ASCII),
 * sonst die Codepage, die per ESC t n am Drucker gewählt und für den Text verwendet wird.
 */
object EscPos {
    var charset = 0
    val charsetNames = listOf("Ersatz (ae/oe/ue)", "CP858", "CP850", "Windows-1252")
    private val codePages = intArrayOf(0, 19, 2, 16)
    private val javaCharsets = arrayOf("US-ASCII", "IBM00858", "IBM850", "windows-1252")
    private const val WIDTH = 32

    private class Bon {
        val out = ByteArrayOutputStream()
        val idx = charset
        private val cs: Charset = Charset.forName(javaCharsets[idx])
        init { cmd(0x1B, 0x40); cmd(0x1B, 0x74, codePages[idx]) }
        fun cmd(vararg b: Int) { for (x in b) out.write(x) }
        fun center() = cmd(0x1B, 0x61, 1)
        fun left() = cmd(0x1B, 0x61, 0)
        fun bold(on: Boolean) = cmd(0x1B, 0x45, if (on) 1 else 0)
        /** 0x00 normal, 0x01 doppelt hoch, 0x11 doppelt hoch und breit. */
        fun size(n: Int) = cmd(0x1D, 0x21, n)
        fun line(s: String = "") {
            var t = if (idx == 0) s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss") else s
            if (!cs.newEncoder().canEncode('€')) t = t.replace("€", "EUR")
            out.write(t.toByteArray(cs)); out.write(0x0A)
        }
        fun rule() = line("-".repeat(WIDTH))
        /** Text links, Betrag rechtsbündig; passt beides nicht in eine Zeile, steht der Betrag darunter. */
        fun row(l: String, r: String) {
            if (l.length + 1 + r.length <= WIDTH) line(l + " ".repeat(WIDTH - l.length - r.length) + r)
            else { line(l); line(r.padStart(WIDTH)) }
        }
        fun cut(): ByteArray { cmd(0x1B, 0x64, 4); cmd(0x1D, 0x56, 0x42, 0); return out.toByteArray() }
    }

    private fun stamp(d: Date) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(d)

    /** Bon für eine Station: ohne Preise und ohne Fußzeile; [origin] steht groß im Kopf (Tisch oder „KASSE“). */
    fun stationSlip(club: String, table: Int, waiter: String, category: String, lines: List<SlipLine>,
                    origin: String = "Tisch $table"): ByteArray {
        val b = Bon()
        b.center()
        if (club.isNotBlank()) { b.bold(true); b.line(club); b.bold(false) }
        b.size(0x11); b.line(category); b.line(origin); b.size(0)
        if (waiter.isNotBlank()) b.line("Kellner: $waiter")
        b.line(stamp(Date()))
        b.left(); b.rule()
        for (l in lines) {
            b.size(0x01); b.bold(true); b.line("${l.count}x ${l.name}"); b.bold(false); b.size(0)
            if (l.note.isNotBlank()) b.line("   -> ${l.note}")
        }
        b.rule()
        return b.cut()
    }

    /** Testbon aus der Druckerverwaltung; zeigt den gewählten Zeichensatz mit Umlauten zur Kontrolle. */
    fun testSlip(name: String): ByteArray {
        val b = Bon()
        b.center(); b.size(0x11); b.line("Testbon"); b.size(0)
        b.bold(true); b.line(name); b.bold(false)
        b.line(stamp(Date()))
        b.left(); b.rule()
        b.line("Zeichensatz: ${charsetNames[b.idx]}")
        b.line("Umlaute: ä ö ü Ä Ö Ü ß €")
        b.rule()
        b.center(); b.line("Drucker ist bereit.")
        return b.cut()
    }

    /** Gesamtbon mit Preisen und Summe; Fußzeile des Vereins und zuletzt „bestellapp.example“. */
    fun gesamtSlip(club: String, footer: String, title: String, date: Date, lines: List<GLine>,
                   total: Double, selfOrder: Boolean): ByteArray {
        val b = Bon()
        b.center()
        if (club.isNotBlank()) { b.size(0x11); b.bold(true); b.line(club); b.bold(false); b.size(0) }
        b.size(0x01); b.bold(true); b.line(title); b.bold(false); b.size(0)
        b.line(stamp(date))
        if (selfOrder) { b.line("Selbstbestellung (Gast)"); b.line("bar beim Kellner zahlen") }
        b.left(); b.rule()
        for (l in lines) b.row("${l.count}x ${l.name}", euro(l.count * l.price))
        b.rule()
        b.size(0x01); b.bold(true); b.row("SUMME", euro(total)); b.bold(false); b.size(0)
        b.center()
        if (footer.isNotBlank()) { b.line(); footer.lines().forEach { b.line(it) } }
        b.line(); b.line("bestellapp.example")
        return b.cut()
    }
}

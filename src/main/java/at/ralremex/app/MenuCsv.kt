/*
 * Exports menu items to a semicolon-separated CSV and reads such files back as an import plan. On
 * import, `parse` splits the raw text into rows of cells. `plan` maps the header through `alias`,
 * validates each data row into a `CsvRow`, keeps only the last of any duplicates and compares each
 * row with the existing items to set `old` and `status`. `toBody` reads those two fields, so it
 * depends on rows produced by `plan`.
 */
package at.ralremex.app

import java.util.Locale
import kotlin.math.abs

import org.json.JSONObject

/**
 * CSV für den Massenimport der Karte.
 *
 * [build] schreibt den Export mit Semikolon als Trennzeichen und Preisen mit
 * zwei Nachkommastellen. [parse] erkennt Trennzeichen, Anführungszeichen und
 * Zeilenumbrüche. [plan] erkennt deutsche und englische Kopfzeilen, gleicht
 * gegen die vorhandene Karte ab und sortiert neu, geändert, gleich oder
 * fehlerhaft ein. [toBody] baut daraus den Übertragungskörper.
 */
object MenuCsv {

    /**
     * Keys are trimmed, lowercased header texts and values are internal column keys; several
     * headers share a key, and the leftmost matching column wins.
     */
    private val alias = mapOf(
        "kategorie" to "cat", "category" to "cat", "gruppe" to "cat",
        "name" to "name", "bezeichnung" to "name", "artikel" to "name",
        "preis" to "price", "price" to "price", "betrag" to "price",
        "pfand" to "dep",
        "limit" to "limit", "stückzahl" to "limit", "stueckzahl" to "limit", "menge" to "limit",
        "verfügbar" to "avail", "verfuegbar" to "avail", "verfügbarkeit" to "avail",
        "aktiv" to "avail",
    )

    private fun quote(s: String): String {
        // A cell is quoted only if it contains a semicolon, quote or line break, with inner quotes
        // doubled: Bier "Hell" becomes "Bier ""Hell""".
        val n = s.any { it == ';' || it == '"' || it == '\r' || it == '\n' }
        return if (n) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    fun build(items: List<MenuItem>): String {
        val sb = StringBuilder("Kategorie;Name;Preis;Pfand;Limit;Verfügbar\r\n")
        // Groups rows by category in sorted order, keeping the input order within each category.
        val cats = items.map { it.category }.distinct().sorted()
        for (c in cats) {
            for (m in items.filter { it.category == c }) {
                // The German locale writes a decimal comma, so 3.5 becomes "3,50", which `price`
                // reads back as 3.5.
                val price = String.format(Locale.GERMANY, "%.2f", m.price)
                sb.append(quote(m.category)).append(';')
                    .append(quote(m.name)).append(';')
                    .append(price).append(';')
                    .append(if (m.hasDeposit) "Ja" else "Nein").append(';')
                    .append(if (m.stockLimit > 0) "${m.stockLimit}" else "").append(';')
                    .append(if (m.isAvailable) "Ja" else "Nein").append("\r\n")
            }
        }
        return sb.toString()
    }

    private fun parse(text0: String): List<List<String>> {
        // Strips a leading byte-order mark so the first header cell can still match `alias`.
        val text = text0.removePrefix("\uFEFF")
        val first = text.lineSequence().firstOrNull() ?: ""
        var delim = ';'
        // The delimiter is judged from first-line counts only, including characters inside quotes.
        // Comma wins with more commas than semicolons and at least as many as tabs, and tab wins
        // only with strictly more than both. "a;b,c" ties, so it stays a semicolon.
        if (first.count { it == ';' } < first.count { it == ',' } && first.count { it == ',' } >= first.count { it == '\t' }) delim = ','
        if (first.count { it == '\t' } > first.count { it == ';' } && first.count { it == '\t' } > first.count { it == ',' }) delim = '\t'

        val rows = ArrayList<MutableList<String>>()
        var row = ArrayList<String>()
        val f = StringBuilder()
        var qt = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, a doubled quote yields one literal quote and a single quote ends
                // quoting; delimiters and line breaks stay in the cell.
                qt -> when {
                    c == '"' -> if (i + 1 < text.length && text[i + 1] == '"') { f.append('"'); i++ } else qt = false
                    else -> f.append(c)
                }
                // A quote outside quoting starts quoting wherever it appears in the cell, not only
                // at its start.
                c == '"' -> qt = true
                c == delim -> { row.add(f.toString()); f.setLength(0) }
                c == '\n' || c == '\r' -> {
                    // CRLF counts as one break; a lone CR or LF also ends the row.
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(f.toString()); f.setLength(0); rows.add(row); row = ArrayList()
                }
                else -> f.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing line break.
        if (f.isNotEmpty() || row.isNotEmpty()) { row.add(f.toString()); rows.add(row) }
        // Rows with only blank cells are dropped, so the row numbers reported by `plan` count kept
        // rows, not physical lines.
        return rows.filter { r -> r.any { it.trim().isNotEmpty() } }
    }

    private fun price(s0: String): Double? {
        var s = s0.replace("€", "").replace(Regex("\\s"), "")
        if (s.isEmpty()) return null
        // If both a comma and a dot are present, dots are treated as thousands separators, so
        // "1.234,50" becomes "1234.50"; otherwise "2,5" becomes "2.5".
        s = if (s.contains(',') && s.contains('.')) s.replace(".", "").replace(',', '.')
        else s.replace(',', '.')
        // Signs, exponents and a second dot fail this check, which yields null.
        if (!Regex("^\\d+(\\.\\d+)?\$").matches(s)) return null
        // Rounds to cents: 2.499 gives 249.9, which rounds to 250 and returns 2.5.
        return Math.round(s.toDouble() * 100.0) / 100.0
    }

    /**
     * Returns the value together with whether the text was recognised. Empty text gives (null,
     * true), meaning unspecified, and unknown text gives (null, false).
     */
    private fun bool(s0: String): Pair<Boolean?, Boolean> {
        val x = s0.trim().lowercase()
        if (x.isEmpty()) return null to true
        if (x in listOf("ja", "j", "1", "x", "true", "yes", "y", "✓")) return true to true
        if (x in listOf("nein", "n", "0", "false", "no", "-", "✕")) return false to true
        return null to false
    }

    fun plan(text: String, existing: List<MenuItem>): CsvPlan {
        val raw = parse(text)
        // At least a header and one item row are required.
        if (raw.size < 2)
            return CsvPlan(emptyList(), emptyList(), "Die Datei enthält keine Artikelzeilen.")
        val col = HashMap<String, Int>()
        raw[0].forEachIndexed { i, h ->
            val k = alias[h.trim().lowercase()]
            if (k != null && !col.containsKey(k)) col[k] = i
        }
        if (!(col.containsKey("name") && col.containsKey("price") && col.containsKey("cat")))
            return CsvPlan(emptyList(), emptyList(),
                "Kopfzeile nicht erkannt. Benötigt werden mindestens die Spalten „Kategorie“, „Name“ und „Preis“.")
        // The 500-row cap counts data rows left after blank rows were removed.
        if (raw.size - 1 > 500)
            return CsvPlan(emptyList(), emptyList(), "Zu viele Zeilen (maximal 500).")

        val rows = ArrayList<CsvRow?>()
        val errors = ArrayList<String>()
        val seen = HashMap<String, Int>()
        for (r in 1 until raw.size) {
            val x = raw[r]
            val line = r + 1
            // A missing column or a short row yields an empty string, so absent optional columns
            // behave like empty cells.
            fun get(k: String) = col[k]?.let { if (it < x.size) x[it].trim() else "" } ?: ""
            val cat = get("cat"); val name = get("name")
            val pr = price(get("price"))
            // Checks run in a fixed order, and the first failure records one message and skips the
            // row.
            if (name.isEmpty()) { errors.add("Zeile $line: Name fehlt."); continue }
            if (cat.isEmpty()) { errors.add("Zeile $line („$name“): Kategorie fehlt."); continue }
            if (pr == null) { errors.add("Zeile $line („$name“): Preis „${get("price")}“ ist ungültig."); continue }
            val (dep, depOk) = bool(get("dep"))
            val (av, avOk) = bool(get("avail"))
            if (!depOk) { errors.add("Zeile $line („$name“): Pfand „${get("dep")}“ nicht erkannt (Ja/Nein).") ; continue }
            if (!avOk) { errors.add("Zeile $line („$name“): Verfügbar „${get("avail")}“ nicht erkannt (Ja/Nein)."); continue }
            // 0 bedeutet kein Limit
            var lim: Int? = null
            if (get("limit").isNotEmpty()) {
                val l = get("limit").toIntOrNull()
                if (l == null || l < 0) { errors.add("Zeile $line („$name“): Limit „${get("limit")}“ ist ungültig."); continue }
                // Zero is normalised to null, the same as an empty cell.
                lim = if (l == 0) null else l
            }
            // bei doppelten Zeilen gilt die spätere
            val key = "$cat|$name".lowercase()
            if (seen.containsKey(key)) {
                errors.add("Zeile $line („$name“): doppelt in der Datei, die spätere Zeile gilt.")
                rows[seen[key]!!] = null
            }
            seen[key] = rows.size
            // The last flag records whether a limit column exists, so that an empty cell means "no
            // limit" rather than "keep the old one".
            rows.add(CsvRow(line, cat, name, pr, dep, lim, av, col.containsKey("limit")))
        }
        val list = rows.filterNotNull()
        for (r in list) {
            // The first existing item with the same case-insensitive category and name is the
            // match.
            val old = existing.firstOrNull { "${it.category}|${it.name}".lowercase() == "${r.cat}|${r.name}".lowercase() }
            r.old = old
            if (old == null) r.status = "new"
            else {
                // A row counts as same when the prices differ by under half a cent and each given
                // optional field matches. An old limit of 0 maps to null, so an empty limit cell
                // matches it.
                val same = abs(old.price - r.price) < 0.005 &&
                    ((r.dep == null) || old.hasDeposit == r.dep) &&
                    ((!r.hasLimitCol) || ((if (old.stockLimit > 0) old.stockLimit else null) == r.limit)) &&
                    ((r.avail == null) || old.isAvailable == r.avail)
                r.status = if (same) "same" else "upd"
            }
        }
        return CsvPlan(list, errors, "")
    }

    /**
     * Übertragungskörper einer Planzeile. Vorhandene Positionen behalten Name,
     * Kategorie, Bonzuordnung und Folgeartikel; leere Pfand- und
     * Verfügbarkeitsangaben übernehmen den bisherigen Wert.
     *
     * @param lic wird nur für neue Positionen gebraucht.
     */
    fun toBody(r: CsvRow, lic: License): JSONObject {
        val o = r.old
        val b = JSONObject()
        // Existing items keep their stored spelling of name and category even when the CSV differs
        // in case.
        b.put("name", o?.name ?: r.name)
        b.put("price", r.price)
        b.put("category", o?.category ?: r.cat)
        if (o != null) {
            b.put("bonFor", o.bonFor)
            b.put("followUp", o.followUp.joinToString(","))
            b.put("hasDeposit", r.dep ?: o.hasDeposit)
            b.put("isAvailable", r.avail ?: o.isAvailable)
            // Explicitly available rows also clear any blocking.
            if (r.avail == true) b.put("blockedUntil", "")
            // With a limit column, an empty cell becomes 0; without one, the old limit stays.
            val lim = if (r.hasLimitCol) (r.limit ?: 0) else o.stockLimit
            b.put("stockLimit", lim)
            // The sold count resets when no limit remains.
            b.put("soldCount", if (lim > 0) o.soldCount else 0)
        } else {
            b.put("license", lic.id)
            b.put("bonFor", "")
            b.put("followUp", "")
            b.put("hasDeposit", r.dep ?: false)
            b.put("isAvailable", r.avail ?: true)
            b.put("blockedUntil", "")
            b.put("stockLimit", r.limit ?: 0)
            b.put("soldCount", 0)
        }
        return b
    }
}

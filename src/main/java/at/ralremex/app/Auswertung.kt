/*
 * Holds the admin report state as Compose-observable fields in one singleton and derives every
 * report from it. load fetches orders, special bons, accounts, saved cash counts, waiter names and
 * the menu for the window given by since() and until(). list, stats, sold and cashRows then filter
 * and total the loaded orders by the chosen status. csv, exportExcel, reportLines and exportPdf
 * build file exports from those same totals, and mkSend posts the net cash figure to /api/mk/send.
 * Reports only reflect whatever the last load left in the lists.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object Adm {
    /**
     * filter selects the window used by since(): 0 leaves the startOfDay(0) date, 1 goes back to
     * Monday, 2 goes to the first of the month, and 3 uses the from and to dates.
     */
    var filter by mutableStateOf(0); var from by mutableStateOf(startOfDay(30)); var to by mutableStateOf(startOfDay(0))
    var status by mutableStateOf("paid"); var tab by mutableStateOf(0); var search by mutableStateOf("")
    var selId by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false); var err by mutableStateOf(""); var info by mutableStateOf("")
    /**
     * These lists and the cash map are refilled by load; every report reads them without fetching
     * again.
     */
    val orders = mutableStateListOf<TOrder>(); val sb = mutableStateListOf<SBon>()
    val accounts = mutableStateListOf<TAccount>()
    /**
     * Maps a waiter or register name to its saved change float (start) and counted cash, where
     * null means not entered.
     */
    val cash = mutableStateMapOf<String, CashEntry>()
    /**
     * These are plain vars rather than Compose state, so changing them does not recompose anything
     * by itself.
     */
    var waiterNames: List<String> = emptyList(); var menu: List<MenuItem> = emptyList()
    /**
     * The mk fields hold the /api/mk/send settings from the license plus the busy flag and result
     * message of the last send.
     */
    var mkOn by mutableStateOf(false); var mkKonto by mutableStateOf(""); var mkBusy by mutableStateOf(false); var mkMsg by mutableStateOf(""); var mkOk by mutableStateOf(false)

    /**
     * Builds the window start from the startOfDay(0) date. For the week case on a Sunday,
     * DAY_OF_WEEK is 1, so t = (1-2+7)%7 = 6 and the date moves back six days to Monday; on a
     * Wednesday (4) it moves back 2.
     */
    fun since(): Date { val d = Calendar.getInstance().apply { time = startOfDay(0) }
        when (filter) { 1 -> { val t = (d.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7; d.add(Calendar.DAY_OF_YEAR, -t) }
            2 -> d.set(Calendar.DAY_OF_MONTH, 1)
            3 -> d.apply { time = from; set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0) } }
        return d.time }
    /**
     * For a custom range this returns midnight of the day after `to`, so the whole last day is
     * included. Otherwise it returns one minute after the current time.
     */
    fun until(): Date = if (filter == 3) Calendar.getInstance().apply { time = to; set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0); add(Calendar.DAY_OF_YEAR,1) }.time else Date(System.currentTimeMillis() + 60_000)
    /**
     * Gives the last calendar day for labels: the `to` day in a custom range, otherwise now.
     */
    fun lastDay(): Date = if (filter == 3) Calendar.getInstance().apply { time = until(); add(Calendar.DAY_OF_YEAR, -1) }.time else Date()
    fun label() = "${admD(since())} – ${admD(lastDay())}"

    suspend fun load(lic: License) {
        // The bounds are computed once, so every request below uses the same window even if the
        // clock passes midnight meanwhile.
        loading = true; err = ""; val s = since(); val u = until()
        // Keeps only paid or cancelled orders whose timestamp lies in [s, u] with both ends
        // inclusive. If the archive fails, the lists are cleared and the method returns early, so
        // none of the later loads run.
        try { val all = Api.loadArchive(lic.pin, s).map { parseOrder(it) }.filter { (it.status == "paid" || it.status == "storniert") && it.ts.time >= s.time && it.ts.time <= u.time }; orders.clear(); orders.addAll(all) }
        catch (e: Exception) { err = "Laden fehlgeschlagen (Verbindung?)."; orders.clear(); loading = false; return }
        // A missing or unparsable timestamp falls back to the current time. Any failure leaves the
        // special-bon list empty.
        try { val l = Api.loadSpecialbons(lic.pin, s, u).map { SBon(Api.parseDate(it.optString("timestamp",""))?:Date(), it.optString("groupName"), it.optString("freeText",""), it.optInt("foodCount"), it.optDouble("foodPrice"), it.optInt("drinkCount"), it.optDouble("drinkPrice"), it.optDouble("total")) }; sb.clear(); sb.addAll(l) } catch (_: Exception) { sb.clear() }
        // On failure the previously loaded accounts stay in place.
        try { val a = Api.loadAccounts(lic.pin).map { parseAccount(it) }; accounts.clear(); accounts.addAll(a) } catch (_: Exception) {}
        // MK-Konfiguration + Kassenabrechnung (Konto/CashSettle leben in der Lizenz)
        try { val li = Api.loadLicenseRaw(lic)
            // A missing key switches the send feature off.
            mkOn = li.optBoolean("mkEnabled", false); mkKonto = li.optString("mkKonto", "")
            // Bon-Kopf und -Fuß für „Bon erneut drucken“, auch wenn Kasse oder Druckzentrale noch nicht geladen haben.
            Printers.clubName = li.optString("receiptClubName", ""); Printers.footerText = li.optString("receiptFooterText", "")
            // JSON null stays Kotlin null instead of 0, so a count that was never entered differs
            // from a count of zero. Entries that are not objects are skipped.
            cash.clear(); li.optJSONObject("cashSettle")?.let { o -> val ks = o.keys(); while (ks.hasNext()) { val k = ks.next(); val c = o.optJSONObject(k) ?: continue; cash[k] = CashEntry(if (c.isNull("start")) null else c.optDouble("start"), if (c.isNull("counted")) null else c.optDouble("counted")) } }
        } catch (_: Exception) {}
        // On failure the previous waiter names and menu are kept.
        try { waiterNames = Api.loadWaiters(lic.pin).map { it.name } } catch (_: Exception) {}
        try { menu = Api.loadMenu(lic.pin) } catch (_: Exception) {}
        // This line is reached only when the archive loaded; the error path resets loading itself.
        loading = false
    }

    /** Bezahlte (status "paid") oder stornierte Bestellungen. */
    var paid: Boolean
        get() = status == "paid"
        set(v) { status = if (v) "paid" else "storniert" }

    /**
     * The status is read once, so every order is compared against the same value.
     */
    fun list(): List<TOrder> { val st = status; return orders.filter { it.status == st } }
    /**
     * Sums price × qty over the flagged lines only. For example, 2 × 3.50 flagged plus 1 × 4.00
     * unflagged gives 7.00.
     */
    fun sonderOf(o: TOrder): Double = o.items.sumOf { if (it.sonder) it.price*it.qty else 0.0 }
    fun bonOf(o: TOrder): Double = o.items.sumOf { if (it.bon) it.price*it.qty else 0.0 }

    /**
     * rev and dep are summed for either status. Tip, special-bon, bon and partial-cancel totals
     * are only collected for paid orders.
     */
    fun stats(): AStats { val l = list(); var rev=0.0; var dep=0.0; var tip=0.0; var sbs=0.0; var bonsum=0.0; var part=0.0; var pc=0
        val isPaid = status == "paid"
        for (o in l) { rev += o.total; for (i in o.items) if (i.dep) dep += i.price*i.qty
            // Counts the cancelled lines inside paid orders, excluding special-bon and deposit
            // lines. An order holding one such line of 2 × 3.50 adds 7.00 to part and 1 to pc.
            if (isPaid) { val s = o.items.filter { it.storno && !it.sonder && !it.dep }; if (s.isNotEmpty()) { part += s.sumOf { it.price*it.qty }; pc++ }
                tip += o.tip; sbs += sonderOf(o); bonsum += bonOf(o) } }
        return AStats(l, r2(rev), r2(dep), r2(tip), r2(sbs), r2(bonsum), r2(part), pc, l.size) }

    /**
     * Groups lines by menuItemId and keeps the first name seen. Special-bon lines add to the
     * quantity but add 0 to revenue.
     */
    fun sold(list: List<TOrder>): List<SoldRow> { val m = LinkedHashMap<String, SoldRow>()
        for (o in list) for (i in o.items) { val rv = if (i.sonder) 0.0 else i.price*i.qty; val e = m[i.menuItemId]
            m[i.menuItemId] = if (e != null) SoldRow(e.name, e.count+i.qty, e.revenue+rv) else SoldRow(i.name, i.qty, rv) }
        // Ties in count are ordered by name, so the output order is stable between calls.
        return m.values.sortedWith(compareByDescending<SoldRow> { it.count }.thenBy { it.name }) }

    fun cancelText(o: TOrder, short: Boolean = false) = when (o.cancelledBy) { "kellner" -> if (short) "Storno-K" else "Storniert (Kellner)"; "terminal" -> if (short) "Storno-T" else "Storniert (Terminal)"; else -> "Storniert" }

    // Kassenabrechnung: Wechselgeld, Barumsatz (ohne Sonderbons & Trinkgeld), Soll, Gezählt, Differenz
    fun cashRows(st: AStats): CashResult {
        // Known waiters go in first, then every saved cash entry, so each of them gets a row even
        // with no sales.
        val names = LinkedHashMap<String, Double>()
        waiterNames.forEach { names.putIfAbsent(it, 0.0) }; cash.keys.forEach { names.putIfAbsent(it, 0.0) }
        var konto = 0.0; var bar = 0.0; val s = since().time; val u = until().time
        // Orders without a waiter are skipped. Orders paid by account add to konto; every other
        // order adds its total to that waiter's cash.
        for (o in st.list) { if (o.waiter.isEmpty()) continue; names.putIfAbsent(o.waiter, 0.0)
            if (o.pay == "konto") konto += o.total else names[o.waiter] = (names[o.waiter] ?: 0.0) + o.total }
        // Accounts settled in cash inside the window are credited to whoever settled them. The
        // separate bar value counts only these settlements.
        for (a in accounts) { if (a.status == "settled" && a.settledMethod == "bar" && a.settledBy.isNotEmpty() && a.settledAt != null) { val at = a.settledAt!!.time; if (at >= s && at <= u) { names.putIfAbsent(a.settledBy, 0.0); names[a.settledBy] = (names[a.settledBy] ?: 0.0) + a.settledAmount; bar += a.settledAmount } } }
        // Rows are ordered by cash amount descending, then by name.
        val rows = names.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key }).map { e ->
            val c = cash[e.key]; val start = c?.start ?: 0.0; val b = r2(e.value); val soll = r2(start + b)
            // Soll is start + cash. For example, start 100.00 and cash 250.40 give 350.40, and a
            // count of 348.90 gives a diff of −1.50; without a count the diff stays null.
            CashRow(e.key, start, b, soll, c?.counted, if (c?.counted == null) null else r2(c.counted - soll)) }
        var ts=0.0; var tb=0.0; var tso=0.0; var tc=0.0; var td=0.0; var n=0
        // Counted and diff are totalled only over rows that have a count, and n records how many
        // there were.
        for (r in rows) { ts += r.start; tb += r.bar; tso += r.soll; if (r.counted != null) { tc += r.counted!!; td += r.diff ?: 0.0; n++ } }
        return CashResult(rows, CashTotals(r2(ts), r2(tb), r2(tso), r2(tc), r2(td), n), r2(konto), r2(bar)) }

    /**
     * Updates the local map first, then sends the whole cashSettle object, not just the changed
     * name. A key other than "start" writes counted. Returns null on success or a message on
     * failure; on failure the local change is kept.
     */
    suspend fun cashSet(lic: License, name: String, key: String, value: Double?): String? {
        val cur = cash[name] ?: CashEntry(null, null); cash[name] = if (key == "start") cur.copy(start = value) else cur.copy(counted = value)
        val obj = JSONObject().also { o -> cash.forEach { (k, v) -> o.put(k, JSONObject().put("start", v.start ?: JSONObject.NULL).put("counted", v.counted ?: JSONObject.NULL)) } }
        return try { Api.patchLicense(lic, JSONObject().put("cashSettle", obj)); null } catch (e: Exception) { "Speichern fehlgeschlagen (Verbindung?)." } }

    // Abrechnung an die Musigkassa: Barumsatz netto (ohne Sonderbons, ohne Trinkgeld)
    suspend fun mkSend(lic: License) {
        // The figures are recomputed from the current status and the current cash entries at the
        // moment of sending.
        val st = stats(); val cr = cashRows(st); val t = cr.total
        // Nothing is sent while another send is running or when the cash total is zero or
        // negative.
        if (mkBusy || t.bar <= 0) return
        // ISO dates are used for the request; the label shows one date when the start and end days
        // are the same.
        val von = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(since()); val bis = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastDay())
        val per = if (von == bis) admD(since()) else "${admD(since())} – ${admD(lastDay())}"
        // Prefixes the sign. For example, 2.5 becomes "+ " followed by euro(2.5), −1.5 becomes "−
        // " followed by euro(1.5), and 0 gets no sign.
        val sg = { v: Double -> (if (v > 0) "+ " else if (v < 0) "− " else "") + euro(kotlin.math.abs(v)) }
        val bem = buildString { append("RalreMex, "); append(per); append("\n")
            append("Barumsatz ${euro(t.bar)} (ohne Sonderbons und ohne Trinkgeld)"); append("\n")
            append("Wechselgeld zu Beginn ${euro(t.start)}"); append("\n")
            append("Soll in den Kassen ${euro(t.soll)}"); append("\n")
            append("Gezählt ${if (t.nCounted > 0) euro(t.counted) else "–"}")
            if (t.nCounted > 0) append(" · Differenz ${sg(t.diff)}")
            if (st.tip > 0) { append("\n"); append("Trinkgeld (nicht enthalten) ${euro(st.tip)}") } }
        // mkBusy is set before the request and cleared after it on both the success and the
        // failure path.
        mkBusy = true; mkMsg = ""
        try { val b = JSONObject().put("von", von).put("bis", bis).put("betrag", t.bar).put("text", "RalreMex Barumsatz $per").put("bemerkung", bem)
            val r = Api.request("POST", "/api/mk/send", lic.pin, body = b); mkOk = true
            // The response's betrag and konto fields are preferred; the local total and mkKonto
            // are fallbacks.
            mkMsg = (if (r.optBoolean("updated", false)) "Aktualisiert: " else "Gesendet: ") + "${euro(r.optDouble("betrag", t.bar))} an die Musigkassa, Konto „${r.optString("konto", mkKonto)}“."
        } catch (e: Exception) { mkOk = false; mkMsg = "Senden fehlgeschlagen: ${e.message ?: ""}" }
        mkBusy = false
    }

    /**
     * Launches in the caller's scope, so the send is cancelled together with that scope.
     */
    fun sendToMusigkassa(scope: CoroutineScope, lic: License) { scope.launch { mkSend(lic) } }

    /**
     * Turns slashes into dashes and spaces into underscores, so neither the license name nor the
     * date can add path separators.
     */
    fun fileName(lic: License, ext: String): String { val base = lic.name.ifEmpty { "RalreMex" }; val d = admD(Date())
        return "${base}_Export_$d".replace("/", "-").replace(" ", "_") + ".$ext" }

    /**
     * Sections appear in this order: title, item rows, tips, summary, cash settlement, sold items.
     * Text fields go through csvQ; numbers and table numbers do not.
     */
    fun csv(lic: License): String { val st = stats(); val isPaid = status == "paid"; val licName = lic.name.ifEmpty { "Aktuelle Lizenz" }
        val c = StringBuilder()
        c.append("$licName - ${if (isPaid) "Bezahlt" else "Storniert"} - Zeitraum: ${label()}\n\n")
        c.append("Lizenz,Datum,Uhrzeit,Tisch,Kellner,Status,Artikel,Menge,Einzelpreis,Gesamt,Sonderbon\n")
        for (o in st.list.sortedBy { it.ts.time }) { val sText = if (o.status == "storniert") cancelText(o) else "Bezahlt"
            for (i in o.items) c.append("${csvQ(licName)},${admD(o.ts)},${admT(o.ts)},${o.table},${csvQ(o.waiter)},$sText,${csvQ(i.name)},${i.qty},${admNum(i.price)},${admNum(i.price*i.qty)},${if (i.sonder) "Ja" else "Nein"}\n") }
        if (isPaid) { val tipl = st.list.filter { it.tip > 0 }.sortedBy { it.ts.time }
            if (tipl.isNotEmpty()) { c.append("\nTRINKGELD\nLizenz,Datum,Uhrzeit,Tisch,Kellner,Trinkgeld\n")
                for (o in tipl) c.append("${csvQ(licName)},${admD(o.ts)},${admT(o.ts)},${o.table},${csvQ(o.waiter)},${admNum(o.tip)}\n") } }
        c.append("\nZUSAMMENFASSUNG\n"); c.append("${if (isPaid) "Gesamtumsatz" else "Stornierter Betrag"},${admNum(st.rev)}\n")
        // Summary lines with a zero value are omitted, except the deposit line.
        if (isPaid) { c.append("davon Pfand (netto),${admNum(st.dep)}\n"); if (st.tip != 0.0) c.append("Trinkgeld gesamt,${admNum(st.tip)}\n")
            if (st.sb != 0.0) c.append("über Sonderbon (nicht im Umsatz),${admNum(st.sb)}\n")
            if (st.part != 0.0) c.append("davon Storno/Rücknahme (bereits abgezogen),${admNum(st.part)}\n") }
        c.append("Anzahl Bestellungen,${st.count}\n")
        if (isPaid) { val cr = cashRows(st)
            if (cr.rows.isNotEmpty()) { c.append("\nKASSENABRECHNUNG (Barumsatz ohne Sonderbons und ohne Trinkgeld)\nKellner/Kasse,Wechselgeld zu Beginn,Barumsatz,Soll,Gezählt,Differenz\n")
                for (r in cr.rows) c.append("${csvQ(r.name)},${admNum(r.start)},${admNum(r.bar)},${admNum(r.soll)},${if (r.counted == null) "" else admNum(r.counted)},${if (r.diff == null) "" else admNum(r.diff)}\n")
                val t = cr.total; c.append("Gesamt,${admNum(t.start)},${admNum(t.bar)},${admNum(t.soll)},${if (t.nCounted > 0) admNum(t.counted) else ""},${if (t.nCounted > 0) admNum(t.diff) else ""}\n") } }
        val soldRows = sold(st.list)
        if (soldRows.isNotEmpty()) { c.append("\n${if (isPaid) "VERKAUFTE ARTIKEL" else "STORNIERTE ARTIKEL"}\nArtikel,Menge,Umsatz\n")
            for (r in soldRows) c.append("${csvQ(r.name)},${r.count},${admNum(r.revenue)}\n")
            // The empty last cell keeps the total row at three columns.
            c.append("Gesamt Artikel,${soldRows.sumOf { it.count }},\n") }
        return c.toString() }

    /**
     * Never returns null here, despite the nullable type.
     */
    fun exportCsv(lic: License): Triple<String, ByteArray, String>? = Triple(fileName(lic, "csv"), Export.csvBytes(csv(lic)), "text/csv")

    /** Dieselbe Tabelle wie csv für deutsches Excel: ";" als Trenner, Dezimalkomma, CRLF. */
    fun exportExcel(lic: License): Triple<String, ByteArray, String>? {
        // Matches only whole cells with a dot decimal. For example, "12.50" becomes "12,50", while
        // "3" and quoted cells keep their form.
        val num = Regex("-?\\d+\\.\\d+")
        // Blank lines become one empty cell and therefore stay blank.
        val x = csv(lic).lines().joinToString("\r\n") { l -> cells(l).joinToString(";") { if (num.matches(it)) it.replace('.', ',') else it } }
        return Triple(fileName(lic, "csv"), Export.csvBytes(x), "text/csv") }

    /** Splits one csv line at commas outside quotes; quoted cells keep their quotes. */
    private fun cells(l: String): List<String> { val r = ArrayList<String>(); var i = 0
        while (i <= l.length) { val s = i
            // A doubled quote is skipped as an escaped quote; a single quote ends the cell, and
            // the following i++ steps past it.
            if (i < l.length && l[i] == '"') { i++; while (i < l.length) { if (l[i] != '"') i++ else if (i + 1 < l.length && l[i + 1] == '"') i += 2 else break }; i++ }
            else while (i < l.length && l[i] != ',') i++
            r.add(l.substring(s, minOf(i, l.length))); i++ }
        return r }

    /** Der Bericht aus [reportLines] als PDF (A4, Festbreitenschrift), zum Speichern, Teilen oder Drucken. */
    fun exportPdf(lic: License): Triple<String, ByteArray, String>? {
        // A monospaced font keeps the padded columns from reportLines aligned.
        val doc = PdfDocument(); val p = Paint().apply { typeface = Typeface.MONOSPACE; textSize = 7.5f }
        // 100 columns of 4.5 pt fit the 595 pt width; 95 lines of 8 pt fit one page.
        reportLines(lic).chunked(95).forEachIndexed { n, part -> val pg = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, n + 1).create())
            part.forEachIndexed { k, l -> pg.canvas.drawText(l, 36f, 40f + k * 8f, p) }; doc.finishPage(pg) }
        // writeTo must run before close.
        val bos = ByteArrayOutputStream(); doc.writeTo(bos); doc.close()
        return Triple(fileName(lic, "pdf"), bos.toByteArray(), "application/pdf") }

    /**
     * Builds a fixed-width 100-column text report covering the same sections as csv. It adds an
     * average per order and uses the short cancel labels.
     */
    fun reportLines(lic: License): List<String> { val st = stats(); val isPaid = status == "paid"; val licName = lic.name.ifEmpty { "Aktuelle Lizenz" }
        val lines = ArrayList<String>()
        lines.add("$licName – ${if (isPaid) "Bezahlt" else "Storniert"}"); lines.add("Export – ${admD(Date())}"); lines.add("Zeitraum: ${label()}"); lines.add("")
        lines.add(padTo("Datum", 17) + padTo("Tisch", 9) + padTo("Kellner", 16) + padTo("Status", 10) + "Artikel / Menge / Preis")
        lines.add("-".repeat(100))
        for (o in st.list.sortedBy { it.ts.time }) { val sText = if (o.status == "storniert") cancelText(o, true) else "Bezahlt"
            // Register orders show "Kasse" in place of a table number.
            lines.add(padTo("${admD(o.ts)} ${admT(o.ts)}", 17) + padTo(if (o.cash) "Kasse" else "Tisch ${o.table}", 9) + padTo(o.waiter, 16) + padTo(sText, 10))
            // When a line carries both flags, the bon marker wins over the special-bon marker.
            for (i in o.items) lines.add(rightAligned("    ${i.qty}x ${i.name}${if (i.bon) " (Bon)" else if (i.sonder) " (Sonderbon)" else ""}", "${fmt(i.price*i.qty)} EUR"))
            if (o.tip > 0) lines.add(rightAligned("    + Trinkgeld", "${fmt(o.tip)} EUR")) }
        lines.add(""); lines.add("ZUSAMMENFASSUNG")
        lines.add(rightAligned(if (isPaid) "Gesamtumsatz" else "Stornierter Betrag", "${fmt(st.rev)} EUR"))
        if (isPaid) { lines.add(rightAligned("davon Pfand (netto)", "${fmt(st.dep)} EUR")); if (st.tip != 0.0) lines.add(rightAligned("Trinkgeld gesamt", "${fmt(st.tip)} EUR"))
            if (st.sb != 0.0) lines.add(rightAligned("über Sonderbon (nicht im Umsatz)", "${fmt(st.sb)} EUR"))
            if (st.part != 0.0) lines.add(rightAligned("davon Storno/Rücknahme (bereits abgezogen)", "${fmt(st.part)} EUR")) }
        // With no orders the average is 0 instead of a division by zero.
        lines.add(rightAligned("Anzahl Bestellungen", "${st.count}")); lines.add(rightAligned("Durchschnitt pro Bestellung", "${fmt(if (st.count > 0) st.rev / st.count else 0.0)} EUR"))
        if (isPaid) { val cr = cashRows(st)
            if (cr.rows.isNotEmpty()) { lines.add(""); lines.add("KASSENABRECHNUNG (Barumsatz ohne Sonderbons und ohne Trinkgeld)")
                lines.add(padTo("Kellner / Kasse", 24) + padTo("Wechselg.", 13) + padTo("Barumsatz", 13) + padTo("Soll", 13) + padTo("Gezählt", 13) + "Differenz")
                for (r in cr.rows) lines.add(padTo(r.name, 24) + padTo(fmt(r.start), 13) + padTo(fmt(r.bar), 13) + padTo(fmt(r.soll), 13) + padTo(if (r.counted == null) "" else fmt(r.counted), 13) + (if (r.diff == null) "" else fmt(r.diff)))
                val t = cr.total; lines.add(padTo("Gesamt", 24) + padTo(fmt(t.start), 13) + padTo(fmt(t.bar), 13) + padTo(fmt(t.soll), 13) + padTo(if (t.nCounted > 0) fmt(t.counted) else "", 13) + (if (t.nCounted > 0) fmt(t.diff) else "")) } }
        val soldRows = sold(st.list)
        if (soldRows.isNotEmpty()) { lines.add(""); lines.add(if (isPaid) "VERKAUFTE ARTIKEL" else "STORNIERTE ARTIKEL")
            for (r in soldRows) lines.add(rightAligned("${r.count}x ${r.name}", "${fmt(r.revenue)} EUR"))
            lines.add(rightAligned("Gesamt", "${soldRows.sumOf { it.count }}x")) }
        return lines }

    /**
     * Truncates or pads to exactly n characters. For example, padTo("Bezahlt", 10) gives "Bezahlt"
     * plus three spaces.
     */
    private fun padTo(s: String, n: Int) = if (s.length >= n) s.substring(0, n) else s + " ".repeat(n - s.length)
    /**
     * Fills the gap so the line is w wide, with at least one space. A 10-character label and a
     * 9-character value get 81 spaces; if together they exceed the width, the line grows beyond
     * it.
     */
    private fun rightAligned(a: String, b: String, w: Int = 100) = a + " ".repeat(maxOf(1, w - a.length - b.length)) + b
    /**
     * The German locale gives a decimal comma, so 12.5 becomes "12,50".
     */
    private fun fmt(v: Double) = String.format(Locale.GERMANY, "%.2f", v)

    /**
     * Returns whatever Kasse.cancelSale returns and reloads nothing here.
     */
    suspend fun cancelOrder(lic: License, id: String): String? = Kasse.cancelSale(lic, id)
}

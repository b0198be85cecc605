/*
 * Tests the evaluation and archive screens against the backend provided by TestApp. seed writes
 * archived orders through the app's own API client, and open navigates to today's paid orders;
 * most tests then check totals, date ranges, search, reprint, cancelling, the article, day,
 * Sonderbon and account tabs, cash settlement and the exports. periodStatsCashRowsAndCsvRules
 * fills Adm directly instead and checks stats, cashRows, csv and reportLines without the UI. The
 * helpers at the end post records, build order lines, compute past dates, tap nodes and read
 * exported files.
 */
package at.ralremex.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// A tall tablet, so the lazy lists compose every row.
@Config(qualifiers = "w1000dp-h3000dp")
@RunWith(AndroidJUnit4::class)
class AuswertungTest {
    @get:Rule val app = TestApp()

    /** Today: Anna table 5 (2 Bier, Schnitzel, tip), Max table 7 (Wurst + 1 Bier as Sonderbon), a cancelled one; one order 40 days ago. */
    private fun seed(): String {
        // The order helper leaves Sonderbon lines out of the total: 2 × 4.50 + 12.90 = 21.90. This
        // order's id is returned.
        val a = app.order(5, "Anna", "paid", Date(), 1.1, line("menubier0000001", "Bier 0,5 l", 4.5, 2), line("menuschn0000001", "Schnitzel mit Pommes", 12.9, 1))
        // Total 4.80; the Bier flagged sonder adds nothing to the total and counts as 4.50 via
        // Sonderbon.
        app.order(7, "Max", "paid", Date(), 0.0, line("menuwurs0000001", "Bratwurst mit Brot", 4.8, 1), line("menubier0000001", "Bier 0,5 l", 4.5, 1, sonder = true))
        app.order(3, "Anna", "storniert", Date(), 0.0, line("menusoda0000001", "Soda 1/8", 0.8, 2))
        // 5 × 2.80 = 14.00, dated outside "Heute".
        app.order(9, "Max", "paid", daysAgo(40), 0.0, line("menuwein0000001", "Weißwein 1/8", 2.8, 5))
        return a
    }

    /**
     * The clicks must run in this order: open the evaluation, then the period, the status and the
     * orders tab.
     */
    private fun open() { app.click("📊 Auswertung & großes Archiv"); app.click("Heute"); app.click("Bezahlte"); app.click("Bestellungen") }

    @Test fun periodPaidCancelledAndTotals() {
        seed(); open()
        // 21.90 + 4.80 = 26.70; the cancelled order and the 40-day-old one are left out, hence two
        // orders.
        app.waitFor("€ 26,70"); app.waitFor("2 Bestellungen", true)
        app.waitFor("Pfand € 0,00 · Trinkgeld € 1,10 · über Sonderbon € 4,50 (nicht im Umsatz)")
        // The cancelled order is 2 × 0.80 = 1.60.
        app.click("Stornierte"); app.waitFor("Stornierter Betrag"); app.waitFor("€ 1,60")
        app.click("Bezahlte"); app.click("Eigener")
        val d = Calendar.getInstance().apply { time = daysAgo(40) }
        for (i in 0..1) {   // Von, then Bis: both the day 40 days ago
            app.compose.onAllNodesWithText("▾ ", substring = true)[i].tap()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        // Only the 40-day-old order falls in that one-day range: 14.00.
        app.waitFor("€ 14,00"); app.waitFor("1 Bestellung", true)
    }

    @Test fun ordersListSearchDetailReprintReceiptAndCancel() {
        val id = seed()
        stubs.LanPrinter(0).use { printer ->
            Printers.addLan("Theke", "127.0.0.1", printer.port())
            open()
            app.waitFor("Tisch 7")
            app.compose.onAllNodesWithText("Suche: Tisch oder Kellner")[0].performTextInput("Max")
            // Waits until the "Max" search has hidden Anna's table 5; clearing the field brings it
            // back.
            app.compose.waitUntil(5_000) { app.compose.onAllNodesWithText("Tisch 5").fetchSemanticsNodes().isEmpty() }
            app.compose.onAllNodesWithText("Suche: Tisch oder Kellner")[0].performTextReplacement("")
            app.click("Tisch 5"); app.waitFor("2× Bier 0,5 l")
            app.click("🖨 Bon erneut drucken")
            // Waits up to 10 s for one print job.
            val job = printer.awaitJobs(1, 10_000)[0]
            assertTrue(job, job.contains("TISCH 5") && job.contains("Musikverein Ralremex") && job.contains("Danke f"))
            app.click("Digitaler Kassenzettel (QR)"); app.waitFor("Gast scannt den Code", true); app.click("OK")
            app.click("Stornieren"); app.waitFor("Bestellung stornieren?")
            // With the confirm dialog open, several "Stornieren" nodes exist; the last one is
            // taken as the dialog's confirm button.
            app.compose.onAllNodesWithText("Stornieren").fetchSemanticsNodes().size.let { app.compose.onAllNodesWithText("Stornieren")[it - 1].tap() }
            // Polls the backend record until the order's status has changed.
            app.compose.waitUntil(10_000) { app.backend.record("orders", id).optString("status") == "storniert" }
            // Only Max's paid order is left for today.
            app.waitFor("· 1 Bestellung", true)
        }
    }

    @Test fun articlesDaysSonderbonsAndAccounts() {
        seed()
        // 10 × 5.00 = 50.00 in food for the group.
        app.api("POST", "/api/collections/specialbons/records", JSONObject().put("timestamp", Api.pbString(Date())).put("groupName", "Feuerwehr")
            .put("freeText", "").put("foodCount", 10).put("foodPrice", 5.0).put("drinkCount", 0).put("drinkPrice", 0.0).put("total", 50.0))
        app.api("POST", "/api/collections/accounts/records", JSONObject().put("name", "Jugendkapelle").put("type", "org").put("status", "open"))
        open()
        // Bier is sold three times: twice in Anna's order and once as Sonderbon in Max's.
        app.click("Artikel"); app.waitFor("1. Bier 0,5 l"); app.waitFor("3× verkauft"); app.waitFor("€ 9,00")
        // The day's 26.70 is shown rounded as "€27".
        app.click("Tagesumsatz"); app.waitFor("€27"); app.waitFor("2 Bestellungen")
        app.click("Sonderbons"); app.waitFor("Feuerwehr"); app.waitFor("€ 50,00"); app.waitFor("Bestellungen mit Sonderbon (1)")
        app.click("Abrechnung"); app.waitFor("Jugendkapelle"); app.click("⬇ CSV")
        assertTrue(app.shareExport().toString(Charsets.UTF_8).contains("Jugendkapelle"))
    }

    @Test fun cashStartCountedDifferenceAndMusigkassa() {
        seed(); open(); app.click("Abrechnung")
        app.waitFor("Anna")
        cashField("Wechselgeld zu Beginn (€)", "100")
        // Waits until the start amount is stored under licenses.cashSettle.Anna.start.
        app.compose.waitUntil(10_000) { app.backend.record("licenses", TestApp.LIC_ID).optJSONObject("cashSettle")?.optJSONObject("Anna")?.optDouble("start") == 100.0 }
        cashField("Gezählt am Ende (€)", "120")
        // Anna's expected cash is 100 + 21.90 = 121.90; counted 120 gives −1.90.
        app.waitFor("−€ 1,90")   // Soll 100 + 21,90, gezählt 120
        app.compose.waitUntil(10_000) { app.backend.record("licenses", TestApp.LIC_ID).getJSONObject("cashSettle").getJSONObject("Anna").optDouble("counted") == 120.0 }
        app.click("An Musigkassa senden"); app.waitFor("Gesendet: € 26,70", true)
        // Exactly one booking is made, and its amount is the paid total of 26.70.
        assertEquals(26.7, app.backend.mkBookings().single().getDouble("betrag"), 0.001)
    }

    // "↓ PDF" draws reportLines with PdfDocument, which Robolectric's legacy graphics cannot run; its lines are checked below.
    @Test fun exportsCsvAndExcel() {
        seed(); open(); app.waitFor("Tisch 7")
        app.click("↓ CSV")
        val csv = app.shareExport().toString(Charsets.UTF_8)
        // The CSV uses commas with dot decimals, while the Excel export below uses semicolons with
        // comma decimals.
        assertTrue(csv, csv.contains("\"Musikverein Ralremex\",") && csv.contains(",5,\"Anna\",Bezahlt,\"Bier 0,5 l\",2,4.50,9.00,Nein") && csv.contains("VERKAUFTE ARTIKEL"))
        app.click("Schließen"); app.click("↓ Excel")
        assertTrue(app.shareExport().toString(Charsets.UTF_8).contains(";5;\"Anna\";Bezahlt;\"Bier 0,5 l\";2;4,50;9,00;Nein"))
    }

    @Test fun periodStatsCashRowsAndCsvRules() {
        val today = startOfDay(0)
        // Filter 0 covers today: since is midnight today, and until lies 59–60 s after now.
        Adm.filter = 0; assertEquals(today, Adm.since()); assertTrue(Adm.until().time - System.currentTimeMillis() in 59_000..60_000)
        Adm.filter = 1; val mon = Calendar.getInstance().apply { time = Adm.since() }
        // Filter 1 starts on a Monday at most six days back; the extra hour of tolerance absorbs a
        // daylight-saving shift.
        assertEquals(Calendar.MONDAY, mon.get(Calendar.DAY_OF_WEEK)); assertTrue(today.time - mon.timeInMillis in 0..6 * 86_400_000L + 3_600_000)
        Adm.filter = 2; assertEquals(1, Calendar.getInstance().apply { time = Adm.since() }.get(Calendar.DAY_OF_MONTH))
        // Filter 3 spans from the start of from's day to the start of the day after to; with to
        // one day ago, that is midnight today.
        Adm.filter = 3; Adm.from = daysAgo(3); Adm.to = daysAgo(1)
        assertEquals(startOfDay(3), Adm.since()); assertEquals(startOfDay(0), Adm.until())
        Adm.filter = 0; Adm.status = "paid"; Adm.cash.clear(); Adm.accounts.clear(); Adm.waiterNames = listOf("Anna", "Max", "Eva")
        Adm.orders.clear(); Adm.orders.addAll(listOf(
            ord("Anna", "paid", 21.9, 1.1, "", line("b", "Bier", 4.5, 2), line("s", "Schnitzel", 12.9, 1), line("b", "Bier", 4.5, -1).put("isStorno", true)),
            ord("Max", "paid", 4.8, 0.0, "", line("w", "Wurst", 4.8, 1), line("b", "Bier", 4.5, 1, sonder = true), line("deposit_surcharge", "Pfand", 2.0, 1)),
            ord("Max", "paid", 10.0, 0.0, "konto", line("w", "Wurst", 5.0, 2)),
            ord("Anna", "storniert", 1.6, 0.0, "", line("x", "Soda", 0.8, 2))))
        val st = Adm.stats()
        // rev 36.7 = 21.9 + 4.8 + 10.0, with the cancelled order excluded; dep 2.0 comes from the
        // deposit_surcharge line, sb 4.5 from Max's Sonderbon Bier, and count 3 covers the paid
        // orders.
        assertEquals(listOf(36.7, 2.0, 1.1, 4.5, 1, 3), listOf(st.rev, st.dep, st.tip, st.sb, st.pc, st.count))
        Adm.cash["Anna"] = CashEntry(100.0, 120.0)
        val cr = Adm.cashRows(st)
        // Rows follow waiterNames and include Eva, who has no orders.
        assertEquals(listOf("Anna", "Max", "Eva"), cr.rows.map { it.name })
        // Anna: 100 + 21.9 = 121.9 against 120 counted, giving −1.9. Eva has zeros with null
        // counted and null difference.
        assertEquals(CashRow("Anna", 100.0, 21.9, 121.9, 120.0, -1.9), cr.rows[0]); assertEquals(CashRow("Eva", 0.0, 0.0, 0.0, null, null), cr.rows[2])
        // The cash total 26.7 = 21.9 + 4.8 leaves out Max's account order, whose 10.0 shows up as
        // kontoSum.
        assertEquals(CashTotals(100.0, 26.7, 126.7, 120.0, -1.9, 1), cr.total); assertEquals(10.0, cr.kontoSum, 0.0)
        // The quotes in the name check CSV escaping: in a quoted field they become doubled quotes.
        val lic = License(TestApp.LIC_ID, "MV \"Alt\"", TestApp.PIN, true, emptyList())
        val lines = Adm.csv(lic).lines()
        assertTrue(lines[0], lines[0].startsWith("MV \"Alt\" - Bezahlt - Zeitraum: "))
        // Max's Sonderbon Bier line ends with "Ja".
        assertTrue(lines.contains("\"MV \"\"Alt\"\"\",${admD(Date())},12:00,5,\"Max\",Bezahlt,\"Bier\",1,4.50,4.50,Ja"))
        for (l in listOf("TRINKGELD", "Gesamtumsatz,36.70", "davon Pfand (netto),2.00", "über Sonderbon (nicht im Umsatz),4.50", "Anzahl Bestellungen,3",
                "\"Anna\",100.00,21.90,121.90,120.00,-1.90", "Gesamt,100.00,26.70,126.70,120.00,-1.90", "\"Bier\",2,4.50", "Gesamt Artikel,7,"))
            assertTrue(l, lines.contains(l))
        val report = Adm.reportLines(lic)
        assertTrue(report.contains("Zeitraum: ${Adm.label()}") && report.contains("VERKAUFTE ARTIKEL"))
        // The total line is padded to exactly 100 characters and ends with the comma-formatted
        // amount.
        assertTrue(report.any { it.startsWith("Gesamtumsatz ") && it.endsWith(" 36,70 EUR") && it.length == 100 })
    }

    /**
     * Replaces the text, then sends the IME action so the field's value is taken.
     */
    private fun cashField(label: String, v: String) = app.compose.onAllNodesWithText(label)[0].apply { performTextReplacement(v); performImeAction() }

    /**
     * Builds an order that is parsed locally and never posted. Max gets table 5 and everyone else
     * table 3, all stamped at noon today.
     */
    private fun ord(waiter: String, status: String, total: Double, tip: Double, pay: String, vararg items: JSONObject) = parseOrder(
        JSONObject().put("id", Api.newPbId()).put("tableNumber", if (waiter == "Max") 5 else 3).put("waiterName", waiter).put("status", status)
            .put("total", total).put("tipAmount", tip).put("payMethod", pay).put("items", JSONArray(items.toList()))
            .put("timestamp", Api.pbString(Calendar.getInstance().apply { time = startOfDay(0); set(Calendar.HOUR_OF_DAY, 12) }.time)))
}

/** Backend write through the app's own client (test set-up only). */
internal fun TestApp.api(method: String, path: String, body: JSONObject? = null): JSONObject =
    runBlocking { Api.request(method, path, TestApp.PIN, body = body) }

/** An archived order; the total leaves out Sonderbon lines. */
/**
 * „Teilen …“ in the open ExportDialog; returns the bytes handed to the share menu. FileProvider keeps
 * the first test's cache root in a static map, so that map is cleared first.
 */
internal fun TestApp.shareExport(): ByteArray {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // The share intent is only recorded by Robolectric, so no chooser opens.
    click("Teilen …", true)
    // The chooser wraps the real share intent, and the file's URI is that inner intent's
    // EXTRA_STREAM.
    val uri = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    // Reads the file from cacheDir/export by the URI's last path segment.
    return File(File(compose.activity.cacheDir, "export"), uri.lastPathSegment!!).readBytes()
}

/**
 * The total sums price × quantity over the non-Sonderbon lines, rounded by r2. The order is stored
 * archived, cancelledBy is "terminal" only for "storniert", and the new record's id is returned.
 */
internal fun TestApp.order(table: Int, waiter: String, status: String, ts: Date, tip: Double, vararg items: JSONObject): String =
    api("POST", "/api/collections/orders/records", JSONObject().put("tableNumber", table).put("waiterName", waiter).put("status", status)
        .put("total", r2(items.filter { !it.optBoolean("isSonderbon") }.sumOf { it.getDouble("price") * it.getInt("quantity") }))
        .put("tipAmount", tip).put("timestamp", Api.pbString(ts)).put("items", JSONArray(items.toList())).put("isArchived", true)
        .put("cancelledBy", if (status == "storniert") "terminal" else "")).getString("id")

internal fun line(mid: String, name: String, price: Double, qty: Int, sonder: Boolean = false): JSONObject =
    JSONObject().put("menuItemId", mid).put("menuItemName", name).put("price", price).put("quantity", qty).put("isSonderbon", sonder)

/**
 * Subtracts n whole 24-hour spans rather than calendar days, so across a daylight-saving change
 * the result can be an hour off midnight-based expectations.
 */
internal fun daysAgo(n: Int): Date = Date(System.currentTimeMillis() - n * 86_400_000L)

internal fun SemanticsNodeInteraction.tap() {
    // Scrolls the node into view where possible; the AssertionError raised when it cannot scroll
    // is ignored before the click.
    try { performScrollTo() } catch (_: AssertionError) {}
    performClick()
}

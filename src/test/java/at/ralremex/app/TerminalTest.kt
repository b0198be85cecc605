/*
 * Robolectric UI tests for the terminal tabs (open orders, archive, accounts, Sonderbon, QR and
 * waiters), plus direct checks of Term and KontoExp. Test data is posted to the backend over HTTP
 * the way another device would store it. The UI is driven through TestApp, and results are read
 * back from backend records or from LanPrinter jobs. Most checks wait through waitRec because
 * backend writes and polled updates arrive some time after the click.
 */
package at.ralremex.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.LanPrinter

/**
 * A 1280 dp wide screen, so the terminal's tabs and detail views are laid out at that width.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h1600dp")
class TerminalTest {
    @get:Rule val app = TestApp()

    /**
     * Id, name and price of a menu item; order() uses them for the item fields and for the total.
     */
    private val bier = Triple("menubier0000001", "Bier 0,5 l", 4.5)
    private val schnitzel = Triple("menuschn0000001", "Schnitzel mit Pommes", 12.9)

    /** Stores a record in the backend stand-in as another device would. */
    private fun post(coll: String, r: JSONObject): JSONObject {
        // Posts the JSON to the collection's records endpoint with the PIN as a query parameter
        // and returns the created record. An error status makes reading inputStream throw, so a
        // rejected record fails the test.
        val c = URL("${app.backend.baseUrl()}/api/collections/$coll/records?pin=${TestApp.PIN}").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(r.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun order(table: Int, vararg items: Pair<Triple<String, String, Double>, Int>, waiter: String = "Anna",
                      extra: JSONObject.() -> Unit = {}): String {
        val a = JSONArray()
        // Every line gets a random id and starts unprinted.
        for ((m, q) in items) a.put(JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("menuItemId", m.first).put("menuItemName", m.second)
            .put("price", m.third).put("quantity", q).put("isPrinted", false))
        // The total is price times quantity summed over the lines; for example, bier to 2 and
        // schnitzel to 1 give 2 × 4.5 + 12.9 = 21.9.
        val o = JSONObject().put("tableNumber", table).put("waiterName", waiter).put("status", "open")
            .put("total", items.sumOf { it.first.third * it.second }).put("timestamp", Api.pbString(Date()))
            .put("items", a).put("isArchived", false).put("cancelledBy", "").put("tipAmount", 0)
        // Applied last, so it can override any default, such as status, isArchived or cancelledBy.
        o.extra()
        return post("orders", o).getString("id")
    }

    private fun account(name: String) = post("accounts", JSONObject().put("name", name).put("type", "org")
        .put("status", "open").put("limitAmount", 0)).getString("id")

    private fun rec(coll: String, id: String) = app.backend.record(coll, id)

    /**
     * Rereads the record on every check until the condition holds; it fails after 10 s.
     */
    private fun waitRec(coll: String, id: String, cond: (JSONObject) -> Boolean) =
        app.compose.waitUntil(10_000) { cond(rec(coll, id)) }

    /** A LAN printer stand-in set up as in the printer management: one station for [cats]. */
    private fun printer(vararg cats: String): LanPrinter {
        // Changes to Printers run on the UI thread. Index 0 assumes no other station or printer
        // exists, and the station also takes the Gesamtbon.
        val p = LanPrinter(0)
        app.compose.runOnUiThread {
            Printers.addLan("Theke", "127.0.0.1", p.port()); Printers.addStation("Theke")
            Printers.updateStation(Printers.stations[0].copy(printerId = Printers.lanPrinters[0].id,
                categories = cats.toSet(), gesamtbon = true))
        }
        return p
    }

    /**
     * The tab is matched by substring because tab labels carry counts, such as "Offen (2)".
     */
    private fun terminal(tab: String) { app.click("🖥 Terminal"); app.click(tab, substring = true) }
    /**
     * Used where a dialog's button has the same text as the control that opened it; the dialog's
     * node is the last one.
     */
    private fun clickLast(text: String) { app.waitFor(text); app.compose.onAllNodesWithText(text).onLast().performClick() }
    /**
     * performTextInput appends to whatever the field already holds.
     */
    private fun type(label: String, text: String) = app.waitFor(label).performTextInput(text)

    @Test fun openTabListsArticlesByCategoryTablesAndWaitingAccounts() {
        val a = order(5, bier to 2, schnitzel to 1); account("Verein")
        terminal("Offen (")
        app.waitFor("Tisch 5"); app.waitFor("Getränke"); app.waitFor("Speisen")
        app.waitFor("Offen: 2× Bier 0,5 l, 1× Schnitzel mit Pommes")
        // Only the account posted above is waiting.
        app.waitFor("1 Konten warten auf Abrechnung", substring = true)
        // A new order appears with the next poll and is summed per article.
        val b = order(8, bier to 3)
        // 5× is the beer summed over both tables (2 + 3).
        app.waitFor("Tisch 8"); app.waitFor("5×")
        // "Rundum" marks the article in every open order (no printer ready: marked only).
        app.compose.onAllNodesWithText("Rundum")[0].performClick()
        waitRec("orders", b) { it.getJSONArray("items").getJSONObject(0).getBoolean("isPrinted") }
        // The earlier order's beer line is marked as well, not only the one in the new order.
        assertTrue(rec("orders", a).getJSONArray("items").getJSONObject(0).getBoolean("isPrinted"))
    }

    @Test fun detailPrintsPerCategoryThenAllAndArchivesPaid() {
        val p = printer("Getränke", "Speisen")
        val id = order(5, bier to 2, schnitzel to 1)
        terminal("Offen (")
        app.click("Tisch 5")
        // Clicks the first of the per-category print buttons; its slip must be the drinks.
        app.waitFor("🖨 Drucken & bonieren"); app.compose.onAllNodesWithText("🖨 Drucken & bonieren")[0].performClick()
        assertTrue(p.awaitJobs(1, 10_000)[0].contains("Bier 0,5 l"))
        waitRec("orders", id) { it.getJSONArray("items").getJSONObject(0).getBoolean("isPrinted") }
        // The Schnitzel line stays unprinted, so the order remains open.
        assertFalse(rec("orders", id).getJSONArray("items").getJSONObject(1).getBoolean("isPrinted"))
        assertEquals("open", rec("orders", id).getString("status"))
        // Returning to the list and reopening table 5 shows the updated order before printing the
        // rest.
        app.waitFor("Artikel offen"); app.click("Tisch 5"); app.click("🖨 Alles drucken & bonieren")
        assertTrue(p.awaitJobs(2, 10_000)[1].contains("Schnitzel mit Pommes"))
        waitRec("orders", id) { it.getString("status") == "printed" }
        app.waitFor("Artikel offen"); app.click("Tisch 5"); app.click("Bezahlt – archivieren")
        waitRec("orders", id) { it.getString("status") == "paid" && it.getBoolean("isArchived") }
        app.waitFor("Keine offenen Bestellungen.")
        // Archiving as paid sends no further slip.
        assertEquals(2, p.jobs().size)
        p.close()
    }

    @Test fun detailCancelsAfterConfirmationAndConfirmsAWaitersStorno() {
        val open = order(5, bier to 1)
        // Posted as already cancelled by the waiter; the terminal only has to confirm it.
        val byWaiter = order(6, bier to 1) { put("status", "storniert").put("cancelledBy", "kellner") }
        terminal("Offen (")
        app.waitFor("Storniert (Kellner)")
        app.click("Tisch 6"); app.click("Storno bestätigen & archivieren")
        waitRec("orders", byWaiter) { it.getBoolean("isArchived") }
        // Cancel in the confirmation dialog must leave the order untouched; the second attempt
        // confirms.
        app.waitFor("Artikel offen"); app.click("Tisch 5"); app.click("Rechnung stornieren"); app.click("Abbrechen")
        app.click("Rechnung stornieren"); app.waitFor("Rechnung stornieren?"); clickLast("Stornieren")
        waitRec("orders", open) { it.getString("status") == "storniert" }
        // A terminal cancellation records "terminal" as the canceller and archives the order at
        // once.
        assertEquals("terminal", rec("orders", open).getString("cancelledBy"))
        assertTrue(rec("orders", open).getBoolean("isArchived"))
    }

    @Test fun detailCancelsPartlyBooksOnAnAccountAndShowsTheReceiptQr() {
        val id = order(5, schnitzel to 2); val acc = account("Verein")
        terminal("Offen (")
        app.click("Tisch 5"); app.click("↩ Artikel stornieren (Teilstorno)")
        // "+" raises the count to cancel to one of the two Schnitzel, so the total drops from 25.8
        // to 12.9.
        app.click("+"); app.click("Stornieren (1)")
        waitRec("orders", id) { it.getDouble("total") == 12.9 }
        app.click("📒 Konto wählen"); clickLast("Verein")
        // Booking on an account stores the account id on the order.
        waitRec("orders", id) { it.optString("accountId") == acc }
        app.waitFor("📒 Konto: Verein")
        app.click("Tisch 5"); app.click("Digitaler Kassenzettel (QR)")
        app.waitFor("Gast scannt den Code", substring = true)
    }

    @Test fun archiveTabShowsPaidAndCancelledOrdersWithExport() {
        order(7, bier to 2, waiter = "Max") { put("status", "paid").put("isArchived", true) }
        order(9, bier to 1) { put("status", "storniert").put("cancelledBy", "terminal").put("isArchived", true) }
        terminal("Archiv")
        app.waitFor("Tisch 7"); app.waitFor("Suche: Tisch oder Kellner")
        // Cancelled orders are not in the default archive list; they appear only under
        // "Stornierte".
        assertTrue(app.compose.onAllNodesWithText("Tisch 9").fetchSemanticsNodes().isEmpty())
        app.click("Stornierte"); app.waitFor("Tisch 9")
        app.click("↓ CSV"); app.waitFor(".csv", substring = true)
    }

    @Test fun accountsTabSettlesReopensExportsAndReprints() {
        val p = printer("Getränke")
        val acc = account("Verein")
        // One open and one paid, archived booking on the same account; both count, giving 2 × 4,50
        // + 4,50 = 13,50 and two bookings.
        order(5, bier to 2) { put("accountId", acc).put("accountName", "Verein") }
        order(6, bier to 1) { put("accountId", acc).put("accountName", "Verein").put("status", "paid").put("isArchived", true) }
        terminal("Konten (1)")
        app.waitFor("Offene Konten (1)"); app.waitFor("€ 13,50"); app.waitFor("2 Buchung(en)")
        // A search that matches nothing empties the list; clearing it restores the account for the
        // following steps.
        type("Konto suchen …", "xyz"); app.waitFor("Offene Konten (0)")
        app.compose.onNodeWithText("xyz").performTextClearance()
        app.click("⬇ CSV"); app.waitFor("Konto_Verein_", substring = true); app.click("Schließen")
        app.click("Abrechnen"); app.waitFor("„Verein“ abrechnen")
        app.click("Überweisung"); type("Notiz", "Rechnung 12"); clickLast("Abrechnen")
        waitRec("accounts", acc) { it.getString("status") == "settled" }
        // Choosing Überweisung stores "karte" as settledMethod, next to the amount and the note.
        rec("accounts", acc).let { assertEquals("karte", it.getString("settledMethod")); assertEquals(13.5, it.getDouble("settledAmount"), 0.001); assertEquals("Rechnung 12", it.getString("settledNote")) }
        app.waitFor("Abgerechnet (1)"); app.waitFor("Überweisung", substring = true)
        app.click("🖨 Beleg")
        // The receipt for the settled account is printed, headed with the account name.
        assertTrue(p.awaitJobs(1, 10_000)[0].contains("KONTO Verein"))
        app.click("Wieder öffnen")
        waitRec("accounts", acc) { it.getString("status") == "open" }
        p.close()
    }

    @Test fun sonderbonIsSavedListedAndExported() {
        terminal("Sonderbon")
        type("Gruppe", "Feuerwehr"); type("Essen-Bons (Anz.)", "3")
        // Only the first price field is filled; 3 × 2,50 gives the € 7,50 shown.
        app.compose.onAllNodesWithText("Preis € (je)")[0].performTextInput("2,50")
        app.waitFor("€ 7,50"); app.click("Speichern")
        app.waitFor("Sonderbon für „Feuerwehr“ (€ 7,50) gespeichert.")
        // Exactly one Sonderbon record must exist, with group, count and total as entered.
        val s = app.backend.records("specialbons").single()
        assertEquals("Feuerwehr", s.getString("groupName")); assertEquals(3, s.getInt("foodCount")); assertEquals(7.5, s.getDouble("total"), 0.001)
        app.waitFor("3× Essen à € 2,50", substring = true); app.waitFor("Als PDF speichern")
    }

    @Test fun qrTabPausesShowsCodesAndManagesWaiters() {
        terminal("QR & Kellner")
        app.click("Pausieren")
        // Pausing writes selfOrderPaused to the license record; reactivating clears it.
        app.compose.waitUntil(10_000) { rec("licenses", TestApp.LIC_ID).getBoolean("selfOrderPaused") }
        app.click("Aktivieren")
        app.compose.waitUntil(10_000) { !rec("licenses", TestApp.LIC_ID).getBoolean("selfOrderPaused") }
        app.click("+"); app.waitFor("21"); app.click("3"); app.waitFor("Tisch 3"); app.click("Schließen")
        app.click("Küchen-QR (Setup)"); app.waitFor("Geräte-Einrichtung (kurz)"); app.click("Schließen")
        app.click("Kopieren")
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied kitchen setup link must carry the kitchen flag, the tenant id and the key.
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("kitchen=1&tenant=${TestApp.LIC_ID}&key=kueche4b2d8f"))
        type("Neuer Kellner", "Lisa"); app.click("Hinzufügen")
        app.waitFor("Kellner „Lisa“ angelegt.")
        val lisa = app.backend.records("waiters").single { it.getString("name") == "Lisa" }.getString("id")
        assertTrue(rec("waiters", lisa).getBoolean("isActive"))
        // Clicks the third toggleable node, which is expected to switch the new waiter to
        // inactive.
        app.compose.onAllNodes(isToggleable())[2].performClick()
        waitRec("waiters", lisa) { !it.getBoolean("isActive") }
        // The third Löschen opens a confirmation whose button has the same text, so clickLast
        // confirms it.
        app.compose.onAllNodesWithText("Löschen")[2].performClick(); clickLast("Löschen")
        app.compose.waitUntil(10_000) { app.backend.records("waiters").none { it.getString("name") == "Lisa" } }
    }

    @Test fun markPrintsOneSlipPerCategoryMarksUnservedOnesAndSetsPrinted() = runBlocking {
        val p = printer("Getränke")
        val lic = License(TestApp.LIC_ID, "Musikverein Ralremex", TestApp.PIN, true, emptyList())
        // Loads the categories first, so catOf can map menu item ids to Speisen or Getränke.
        Term.loadCats(TestApp.PIN)
        // Speisen has no printer: marked without a slip; all printed moves open -> printed.
        val a = order(5, bier to 2, schnitzel to 1)
        // A null result means success. The drinks slip goes out, and Speisen, having no printer,
        // is only marked.
        assertNull(Term.mark(lic, a, true) { true })
        assertEquals(1, p.awaitJobs(1, 5_000).size)
        assertFalse(p.jobs()[0].contains("Schnitzel"))
        assertEquals("printed", rec("orders", a).getString("status"))
        // The predicate limits the lines; without print nothing is sent, the rest stays open.
        val b = order(6, bier to 1, schnitzel to 1)
        // Only the lines the predicate accepts are touched, and with print false no slip is sent.
        assertNull(Term.mark(lic, b, false) { Term.catOf(it.menuItemId) == "Speisen" })
        rec("orders", b).getJSONArray("items").let { assertFalse(it.getJSONObject(0).getBoolean("isPrinted")); assertTrue(it.getJSONObject(1).getBoolean("isPrinted")) }
        assertEquals("open", rec("orders", b).getString("status"))
        // A printer that does not answer: message, nothing marked.
        p.close()
        assertTrue(Term.mark(lic, b, true) { true }!!.startsWith("Kein Drucker für „Getränke“"))
        assertFalse(rec("orders", b).getJSONArray("items").getJSONObject(0).getBoolean("isPrinted"))
        // The failed attempt added no job.
        assertEquals(1, p.jobs().size)
    }

    @Test fun accountSumsAndCsvLines() {
        // Two lines with the same item; the second is flagged as a Sonderbon.
        val o = parseOrder(JSONObject().put("id", "o1").put("tableNumber", 5).put("waiterName", "Anna").put("total", 9.0)
            .put("accountId", "A").put("timestamp", Api.pbString(Date(1_748_772_900_000))).put("items", JSONArray()
                .put(JSONObject().put("menuItemName", "Bier 0,5 l").put("price", 4.5).put("quantity", 2))
                .put(JSONObject().put("menuItemName", "Bier 0,5 l").put("price", 4.5).put("quantity", 1).put("isSonderbon", true))))
        // Same order on account B with a different total, so it must not count for A.
        val other = o.copy(id = "o2", accId = "B", total = 3.0)
        val a = TAccount("A", "Verein", "org", "open", "", 0.0, null, 0.0, "", "", "")
        // accOrders is replaced on the UI thread before accountSum reads it.
        app.compose.runOnUiThread { Term.accOrders.clear(); Term.accOrders.addAll(listOf(o, other)) }
        // Only the order on account A counts: 9.0, while the 3.0 of account B is ignored.
        assertEquals(9.0, Term.accountSum("A"), 0.001)
        assertEquals(9.0, KontoExp.sum(KontoExp.ordersOf(a, listOf(o, other))), 0.001)
        // The CSV bytes start with a UTF-8 byte order mark and use CRLF line ends; both are
        // stripped before comparing.
        val lines = String(KontoExp.csv("Musikverein", a, listOf(o, other)), Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n")
        val d = admD(o.ts); val t = admT(o.ts)
        // The Sonderbon line shows its unit price but a total of 0,00, so the sum stays 9,00. The
        // final empty entry comes from the trailing CRLF.
        assertEquals(listOf("\"Musikverein – Konto Verein\"", "", "Datum;Uhrzeit;Tisch;Kellner;Artikel;Menge;Einzelpreis;Gesamt",
            "$d;$t;5;\"Anna\";\"Bier 0,5 l\";2;4,50;9,00", "$d;$t;5;\"Anna\";\"Bier 0,5 l (Sonderbon)\";1;4,50;0,00",
            "", "Summe;;;;;;;9,00", ""), lines)
    }
}

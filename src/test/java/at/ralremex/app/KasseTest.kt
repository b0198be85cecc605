/*
 * The till screen is tested against the stub backend and a stub LAN printer; KasseRulesTest checks
 * the same Kasse rules for totals, stock caps and cash suggestions without a screen. Kasse keeps
 * the cart between calls, so every test resets it first. The screen tests add a "Theke" printer on
 * loopback before each test and poll its received jobs.
 */
package at.ralremex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.LanPrinter

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1280dp")
class KasseTest {
    @get:Rule val app = TestApp()
    /**
     * The port is taken from the printer after it is created with 0.
     */
    private val printer = LanPrinter(0)

    /**
     * Kasse is shared, so a cart left by an earlier test is cleared before the printer is
     * registered.
     */
    @Before fun setUp() { Kasse.reset(); Printers.addLan("Theke", "127.0.0.1", printer.port()) }
    @After fun tearDown() = printer.close()

    private fun line(id: String, name: String, price: Double, qty: Int) = JSONObject()
        .put("menuItemId", id).put("menuItemName", name).put("price", price).put("quantity", qty).put("isPrinted", true)

    /** A till sale stored at the backend, [daysAgo] days back; returns its id. */
    private fun sale(kasse: String, daysAgo: Int, total: Double, tip: Double = 0.0, status: String = "paid", vararg items: JSONObject) = runBlocking {
        Api.request("POST", "/api/collections/orders/records", TestApp.PIN, body = JSONObject()
            .put("waiterName", kasse).put("status", status).put("total", total).put("tipAmount", tip)
            .put("isCashRegisterOrder", true).put("items", JSONArray(items.toList()))
            .put("timestamp", Api.pbString(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))))
    }.getString("id")

    /**
     * Waits up to 10 s for at least n jobs and returns all of them, which may be more than n.
     */
    private fun jobs(n: Int): List<String> { app.compose.waitUntil(10_000) { printer.jobs().size >= n }; return printer.jobs() }

    @Test fun sellsFromTilesWithDepositAndReturns() {
        app.click("💶 Kasse")
        app.waitFor("noch 40")
        app.click("Bier 0,5 l"); app.click("Bier 0,5 l")
        // Two beers at 4.50 plus two deposits at 2.00 make 13.00.
        app.waitFor("Pfand ×2"); app.waitFor("€ 13,00")
        app.click("−"); app.waitFor("Pfand ×1")
        app.click("♻ Pfand zurück"); app.waitFor("♻ Pfand zurück ×1")
        app.click("↩ Rücknahme"); app.click("Bratwurst mit Brot")
        // One beer with deposit is 6.50; one deposit back (2.00) and the returned Bratwurst (4.80)
        // give −0.30, so 0.30 is paid out.
        app.waitFor("↩ Rücknahme: Bratwurst mit Brot"); app.waitFor("Auszuzahlen"); app.waitFor("€ 0,30")
        // The second × belongs to the return line; removing it makes the total positive again.
        app.compose.onAllNodesWithText("×")[1].performClick()
        app.waitFor("Zu zahlen")
        app.compose.onNodeWithText("↩ Rücknahme: Bratwurst mit Brot").assertDoesNotExist()
        app.click("Leeren"); app.waitFor("Tippe Produkte an …")
    }

    @Test fun payingSavesTheSalePrintsBothSlipsAndCountsTheTip() {
        app.click("💶 Kasse")
        app.click("Bier 0,5 l"); app.click("Schnitzel mit Pommes")
        // Bier 4.50 + deposit 2.00 + Schnitzel 12.90 = 19.40.
        app.click("Bezahlen"); app.waitFor("€ 19,40")
        app.click("20 €")
        app.click("✓ Bezahlt – Verkauf buchen")
        // Paying with 20 € against 19.40 leaves a tip of 0.60.
        app.waitFor("✓ Verkauf gespeichert · Trinkgeld € 0,60")
        val o = app.backend.records("orders").single()
        assertEquals(19.4, o.getDouble("total"), 1e-9); assertEquals(0.6, o.getDouble("tipAmount"), 1e-9)
        assertEquals("Kasse 1", o.getString("waiterName")); assertTrue(o.getBoolean("isCashRegisterOrder"))
        val j = jobs(2)
        assertEquals(2, j.size)
        // The first slip lists the items without the total, and the second carries the deposit and
        // the total.
        assertTrue(j[0].contains("Bier 0,5 l") && j[0].contains("Schnitzel mit Pommes") && !j[0].contains("19,40"))
        assertTrue(j[1].contains("Pfand") && j[1].contains("19,40"))
        app.waitFor("Tippe Produkte an …"); app.waitFor("€ 19,40"); app.waitFor("€ 0,60")
        // The Schnitzel stock falls from 40 to 39 after one sale.
        app.click("‹‹ Zurück"); app.click("💶 Kasse"); app.waitFor("noch 39")
    }

    @Test fun digitalModeShowsTheQrWithoutTotalSlipAndOfflineSalesAreQueued() {
        app.click("💶 Kasse")
        app.click("Bratwurst mit Brot"); app.click("Bezahlen")
        app.click("🧾 Digital (QR)"); app.click("✓ Bezahlt – Verkauf buchen")
        app.waitFor("Gast scannt den Code und sieht den Zettel am Handy.", timeout = 20_000)
        // Digital mode prints one slip; the total is shown as a QR code instead.
        assertEquals(1, jobs(1).size)
        app.click("OK")
        app.backend.close()
        app.click("Bratwurst mit Brot"); app.click("Bezahlen"); app.click("✓ Bezahlt – Verkauf buchen")
        app.waitFor("⏳ Offline gespeichert – wird automatisch gesendet")
        assertEquals(1, OfflineQueue.count)
        app.compose.onNodeWithText("🧾 Zahlungsbestätigung").assertDoesNotExist()
        // The offline sale is queued, but its slip is still printed, bringing the job count to
        // two.
        assertEquals(2, jobs(2).size)
    }

    @Test fun dayTilesShowTodaysPaidSalesOfTheNamedTill() {
        sale("Kasse 1", 0, 10.0, tip = 1.0); sale("Kasse 1", 0, 5.5); sale("Kasse 1", 0, 3.0, status = "storniert")
        sale("Kasse 1", 3, 8.0); sale("Kasse 2", 0, 7.0, tip = 0.5)
        app.click("💶 Kasse")
        // Today's paid sales of Kasse 1 are 10.00 + 5.50 = 15.50 in 2 sales with a 1.00 tip; the
        // storniert sale, the one from three days ago and Kasse 2 are left out.
        app.waitFor("€ 15,50"); app.waitFor("2"); app.waitFor("€ 1,00")
        app.click("💶 Kasse 1"); app.click("Kasse 2")
        app.waitFor("💶 Kasse 2"); app.waitFor("€ 7,00"); app.waitFor("€ 0,50")
    }

    @Test fun archiveListsTodayOrTheWeekReprintsAndCancelsPartThenWhole() {
        // Three beers (13.50) plus three deposits (6.00) make 19.50.
        val id = sale("Kasse 1", 0, 19.5, 0.0, "paid", line("menubier0000001", "Bier 0,5 l", 4.5, 3), line("deposit_surcharge", "Pfand", 2.0, 3))
        sale("Kasse 1", 3, 4.8, 0.0, "paid", line("menuwurs0000001", "Bratwurst mit Brot", 4.8, 1))
        app.click("💶 Kasse"); app.click("📋 Archiv")
        // The default range is today, so the sale from three days ago only shows after choosing 7
        // Tage.
        app.waitFor("€ 19,50"); app.compose.onNodeWithText("€ 4,80").assertDoesNotExist()
        app.click("7 Tage"); app.waitFor("€ 4,80")
        val search = app.compose.onNodeWithText("Artikel suchen")
        search.performTextInput("wurst"); app.waitFor("Verkäufe: 1 · Summe € 4,80")
        search.performTextClearance()
        app.click("€ 19,50")
        app.click("🖨 Bon erneut")
        assertTrue(jobs(1)[0].contains("KASSE Kasse 1") && jobs(1)[0].contains("19,50"))
        // "+" selects one unit for the partial cancel: 19.50 − 4.50 − 2.00 deposit = 13.00.
        app.click("+"); app.click("↩ Teilstorno (1)")
        app.waitFor("• 1× Bier 0,5 l"); app.click("Stornieren")
        app.waitFor("€ 13,00", substring = true)
        assertEquals(13.0, app.backend.record("orders", id).getDouble("total"), 1e-9)
        app.click("Ganzen Verkauf stornieren"); app.waitFor("Verkauf stornieren?"); app.click("Stornieren")
        app.waitFor("Storniert")
        assertEquals("storniert", app.backend.record("orders", id).getString("status"))
    }
}

/** The till's rules on their own (no screen). */
class KasseRulesTest {
    /**
     * Each item uses its id as its name and the category "Getränke".
     */
    private fun item(id: String, price: Double, dep: Boolean = false, limit: Int = 0, sold: Int = 0, avail: Boolean = true) =
        MenuItem(id, id, price, "Getränke", avail, null, limit, sold, dep, false)

    /**
     * The deposit is fixed at 2.0 so the totals below do not depend on loaded settings.
     */
    @Before fun setUp() { Kasse.reset(); Kasse.deposit = 2.0 }

    @Test fun totalsChargeDepositOnSoldLinesOnlyAndSubtractReturnsAndRefunds() {
        val bier = item("bier", 4.5, dep = true)
        // Two beers sold, one beer returned and one wurst sold: the items come to 9.0 + 4.8 − 4.5
        // = 9.3, and a deposit is charged on the 2 sold beers (4.0).
        Kasse.add(bier, false); Kasse.add(bier, false); Kasse.add(bier, true); Kasse.add(item("wurst", 4.8), false)
        Kasse.pfandBack = 1
        val t = Kasse.totals()
        assertEquals(9.3, t.items, 1e-9); assertEquals(2, t.depCount); assertEquals(4.0, t.charge, 1e-9)
        // One deposit handed back at 2.0 gives 9.3 + 4.0 − 2.0 = 11.3.
        assertEquals(2.0, t.back, 1e-9); assertEquals(11.3, t.total, 1e-9)
        Kasse.reset(); Kasse.add(bier, true)
        // A return alone refunds only the price, with no deposit.
        assertEquals(-4.5, Kasse.totals().total, 1e-9)
    }

    @Test fun addCapsSalesAtTheRemainingStockButNotReturns() {
        val schn = item("schn", 12.9, limit = 5, sold = 3)
        // A limit of 5 with 3 sold leaves 2, so sales stop at 2 while all 3 returns are added.
        repeat(3) { Kasse.add(schn, false); Kasse.add(schn, true) }
        assertEquals(2, Kasse.qtyOf("schn", false)); assertEquals(3, Kasse.qtyOf("schn", true))
        val off = item("off", 1.0, avail = false)
        Kasse.add(off, false); Kasse.add(off, true)
        // An unavailable item cannot be sold but can still be taken back; a limit of 0 lets 50
        // through.
        assertEquals(0, Kasse.qtyOf("off", false)); assertEquals(1, Kasse.qtyOf("off", true))
        val free = item("free", 1.0); repeat(50) { Kasse.add(free, false) }
        assertEquals(50, Kasse.qtyOf("free", false))
    }

    @Test fun suggestionsRoundUpToWholeEurosAndNotes() {
        // For 12.3 the next whole euros come first (13, 14, 15), then 20; for 13.0 the suggestions
        // begin at 14.
        assertEquals(listOf(13, 14, 15, 20), Kasse.machSuggestions(12.3))
        assertEquals(listOf(14, 16, 20, 25), Kasse.machSuggestions(13.0))
        assertEquals(listOf(15.0, 20.0, 50.0, 100.0, 200.0), Kasse.givenSuggestions(12.3))
        // Given amounts start at 15 for 12.3 and then go through the notes; an exact 10.0 keeps 10
        // as the first.
        assertEquals(listOf(10.0, 20.0, 50.0, 100.0, 200.0), Kasse.givenSuggestions(10.0))
    }
}

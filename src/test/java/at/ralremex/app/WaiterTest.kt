/*
 * UI tests drive the waiter screens of MainActivity through the TestApp rule, which gives each
 * test a fresh app state and a backend seeded from stubs/seed.json, then check both what is shown
 * and the records the backend stored. Setup that needs no screen goes straight to the backend
 * through Api.request with the licence PIN. Assertions read the backend's records, where the last
 * order is the newest because records come back in insertion order. WaiterRulesTest checks split
 * and storno arithmetic on parsed orders with no screen.
 */
package at.ralremex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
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
import stubs.Backend

/** The waiter flow from the main overview's "Kellner" card against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1280dp")
class WaiterTest {
    @get:Rule val app = TestApp()

    /**
     * Writes through the app's own Api with the test PIN, so the record lands under the test
     * licence; tests use it to change menu, waiter and account data before or while a screen is
     * open.
     */
    private fun rest(method: String, path: String, body: JSONObject) = runBlocking { Api.request(method, "/api/collections/$path", TestApp.PIN, body = body) }
    private fun menu(id: String, f: JSONObject) = rest("PATCH", "menu/records/$id", f)
    private fun type(label: String, text: String) = app.compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Matches a control whose parent also holds the item's name, so it finds the button of one
     * article row rather than any button with that label.
     */
    private fun inRow(text: String, item: String) = hasText(text) and hasParent(hasAnyChild(hasText(item)))
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())
    /**
     * Waits until more than i nodes match, so i is a zero-based index that must exist; the scroll
     * is skipped where the node has no scrollable parent, which the test framework reports as an
     * AssertionError.
     */
    private fun tap(m: SemanticsMatcher, i: Int = 0) {
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(m).fetchSemanticsNodes().size > i }
        app.compose.onAllNodes(m)[i].apply { try { performScrollTo() } catch (_: AssertionError) {} }.performClick()
    }
    /**
     * Dialog buttons are left out so a "+" tap reaches the menu row even while a dialog with its
     * own "+" is open.
     */
    private fun plus(item: String) = tap(inRow("+", item) and !hasAnyAncestor(isDialog()))
    private fun toTable(waiter: String = "Anna") { app.click("🧑‍🍳 Kellner – Bestellungen aufnehmen"); app.click(waiter); app.waitFor("Tisch wählen – $waiter") }
    private fun toMenu(table: Int) { type("Tischnummer (1–9999)", "$table"); app.click("Weiter"); app.waitFor("Getränke") }
    private fun order(table: Int, vararg items: String) {
        toMenu(table); items.forEach { plus(it) }
        // The order button's label ends in the running total, so it is matched by its prefix.
        app.click("Bestellen · ", substring = true); app.waitFor("Zu zahlen")
    }
    private fun lastOrder() = app.backend.records("orders").last()

    @Test fun waiterIsPickedFromTheActiveWaitersOrTypedIn() {
        // Max is deactivated first: the picker lists only active waiters, yet a typed name still
        // opens his table screen.
        rest("PATCH", "waiters/records/waitmaxi0000001", JSONObject().put("isActive", false))
        app.click("🧑‍🍳 Kellner – Bestellungen aufnehmen")
        app.waitFor("Wer bist du?"); app.waitFor("Anna")
        app.compose.onNodeWithText("Max").assertDoesNotExist()
        type("Dein Name", "Max"); app.click("Weiter")
        app.waitFor("Tisch wählen – Max")
        app.click("‹‹ Zurück"); app.click("Anna"); app.waitFor("Tisch wählen – Anna")
    }

    @Test fun tableIsChosenAndOwnOpenOrdersReopenThePayScreen() {
        // An open order of Max on table 8 is posted ahead; Anna's list shows only her table 7, so
        // the list holds the waiter's own orders.
        rest("POST", "orders/records", JSONObject().put("waiterName", "Max").put("tableNumber", 8).put("status", "open")
            .put("total", 4.5).put("isArchived", false).put("timestamp", Api.pbString(Date())))
        toTable()
        // Table 0 lies outside the 1–9999 range the field names, so Weiter stays disabled.
        type("Tischnummer (1–9999)", "0"); app.compose.onNodeWithText("Weiter").assertIsNotEnabled()
        order(7, "Bier 0,5 l")
        app.click("✓ Fertig – Neuer Tisch")
        app.click("📋 Meine offenen Bestellungen")
        app.waitFor("Tisch 7"); app.compose.onNodeWithText("Tisch 8").assertDoesNotExist()
        app.click("Tisch 7")
        app.waitFor("Kassieren – Tisch 7"); app.waitFor("1× Bier 0,5 l"); app.waitFor("€ 4,50")
        app.click("‹‹ Zurück"); app.waitFor("Tisch 7")
    }

    @Test fun orderByCategoryWithFollowUpNoteAndSonderbon() {
        // The stock test below shows a Schnitzel limit of 40 (39 sold leaves 1), so 38 sold leaves
        // two; the Bratwurst is switched off and the Weißwein capped at one.
        menu("menuschn0000001", JSONObject().put("soldCount", 38)); menu("menuwurs0000001", JSONObject().put("isAvailable", false))
        menu("menuwein0000001", JSONObject().put("stockLimit", 1))
        toTable(); toMenu(5)
        app.waitFor("Speisen"); app.waitFor("Noch 2 verfügbar"); app.waitFor("Nicht verfügbar")
        app.compose.onNode(inRow("+", "Bratwurst mit Brot")).assertIsNotEnabled()
        // Adding the Weißwein opens a follow-up dialog whose "+" adds one more article, which the
        // stored order holds as a Soda 1/8 line.
        plus("Weißwein 1/8"); app.waitFor("➕ Dazu zu „Weißwein 1/8“?")
        tap(inDialog("+")); app.click("➕ 1 hinzufügen")
        plus("Bier 0,5 l"); plus("Bier 0,5 l")
        tap(inRow("✎ Anmerkung", "Bier 0,5 l")); type("z. B. ohne Zwiebel", "ohne Schaum"); app.click("OK")
        // One of the two beers is taken off as a Sonderbon, so the order gets two one-unit Bier
        // lines, the note staying on the unmarked one and the marked one counting € 4,50 off.
        app.click("🎫 Sonderbon abziehen"); tap(inDialog("+") and inRow("+", "Bier 0,5 l")); app.click("OK")
        app.waitFor("Sonderbon € 4,50", substring = true)
        app.click("Bestellen · € 8,10"); app.waitFor("Zu zahlen"); app.waitFor("€ 8,10")
        val o = lastOrder(); val items = Storno.toList(o.getJSONArray("items"))
        assertEquals("Anna", o.getString("waiterName")); assertEquals(5, o.getInt("tableNumber")); assertEquals(8.1, o.getDouble("total"), 1e-9)
        assertEquals(listOf("Bier 0,5 l:1:false", "Bier 0,5 l:1:true", "Weißwein 1/8:1:false", "Soda 1/8:1:false"),
            items.map { "${it.getString("menuItemName")}:${it.getInt("quantity")}:${it.getBoolean("isSonderbon")}" })
        assertEquals("ohne Schaum", items[0].getString("note"))
        // The last glass is gone, and the next table shows that at once.
        app.click("✓ Fertig – Neuer Tisch"); toMenu(6); app.compose.onNodeWithText("Ausverkauft").assertExists()
    }

    @Test fun payAtTheTableWithChangeTipAndDigitalReceipt() {
        toTable(); order(3, "Schnitzel mit Pommes")
        listOf("13 €", "14 €", "15 €", "20 €").forEach { app.waitFor(it) }
        // The Schnitzel costs € 12,90 (tip € 1,10 up to 14 €), so 10 € given leaves € 4,00
        // missing, 20 € returns € 6,00, and "Passt so" turns all change into a tip of 20 − 12,90 =
        // € 7,10, stored as tipAmount.
        app.click("14 €"); app.waitFor("🤝 Trinkgeld € 1,10 · kassieren € 14,00")
        type("Gegeben (€)", "10"); app.waitFor("Fehlt noch"); app.waitFor("€ 4,00")
        type("Gegeben (€)", "20"); app.waitFor("Retourgeld"); app.waitFor("€ 6,00")
        app.click("🤝 Passt so – Trinkgeld € 7,10"); app.waitFor("🤝 Trinkgeld € 7,10 · kassieren € 20,00")
        app.click("🧾 Digital (QR)"); app.click("✓ Fertig – Neuer Tisch")
        app.waitFor("Gast scannt den Code und sieht den Zettel am Handy.")
        assertEquals(7.1, lastOrder().getDouble("tipAmount"), 1e-9)
        app.click("OK"); app.waitFor("Tisch wählen – Anna")
    }

    @Test fun bookOnAnAccountFromTheListOverTheLimitOrOnANewTableAccount() {
        val acc = rest("POST", "accounts/records", JSONObject().put("name", "FF Musterdorf").put("type", "org")
            .put("status", "open").put("limitAmount", 10.0)).getString("id")
        toTable(); order(4, "Schnitzel mit Pommes")
        app.click("📒 Auf Konto buchen (nicht kassieren)"); app.click("FF Musterdorf")
        // The € 12,90 Schnitzel exceeds the account's € 10 limit, so booking asks first and goes
        // through only on "Trotzdem buchen".
        app.waitFor("Limit überschritten"); app.click("Trotzdem buchen")
        app.waitFor("📒 Auf Konto gebucht – FF Musterdorf")
        assertEquals(acc, lastOrder().getString("accountId")); assertEquals("konto", lastOrder().getString("payMethod"))
        app.click("✓ Neuer Tisch"); order(6, "Bier 0,5 l")
        app.click("📒 Auf Konto buchen (nicht kassieren)"); app.click("＋ Neues Konto erstellen")
        // The limit is typed with a decimal comma and stored as 25.5; the new account takes the
        // table's name, type "tisch" and the waiter as creator.
        type("Limit (€, optional)", "25,50"); app.click("Konto anlegen")
        app.waitFor("📒 Auf Konto gebucht – Tisch 6")
        val a = app.backend.records("accounts").first { it.getString("name") == "Tisch 6" }
        assertEquals("tisch", a.getString("type")); assertEquals(25.5, a.getDouble("limitAmount"), 1e-9); assertEquals("Anna", a.getString("createdBy"))
        assertEquals(a.getString("id"), lastOrder().getString("accountId"))
    }

    @Test fun splitTheBillBetweenTwoFamilies() {
        toTable(); order(2, "Bier 0,5 l", "Bier 0,5 l", "Bratwurst mit Brot")
        app.click("✂ Rechnung teilen (mehrere Familien)"); app.waitFor("✂ Rechnung teilen – Tisch 2")
        // Two beers and a Bratwurst make € 13,80: Familie A gets one beer (€ 4,50), and the rest,
        // a beer and the Bratwurst, makes Familie B's € 9,30.
        app.click("Bier 0,5 l")
        // Familie C takes the rest and B stays empty: C becomes B, and going back still works.
        app.click("+ Familie"); app.click("Rest an Familie C"); app.click("Aufteilen & bezahlen")
        app.click("← Zuordnen"); app.click("Rest an Familie B"); app.click("Aufteilen & bezahlen")
        app.waitFor("Bezahlen – Tisch 2"); app.waitFor("€ 4,50"); app.waitFor("€ 9,30")
        // The first of the "Bezahlen" buttons belongs to Familie A, which is paid first.
        app.compose.onAllNodesWithText("Bezahlen")[0].performClick()
        app.click("✓ Familie A bezahlt"); app.waitFor("Gast scannt den Code und sieht den Zettel am Handy."); app.click("OK")
        app.click("Bezahlen"); app.click("✓ Familie B bezahlt"); app.click("OK")
        app.click("Fertig"); app.waitFor("Tisch wählen – Anna")
        val s = lastOrder().getJSONArray("splits")
        assertEquals(2, s.length()); assertTrue(s.getJSONObject(0).getBoolean("paid") && s.getJSONObject(1).getBoolean("paid"))
        // Each stored split lists its lines as item index i and quantity q; Familie A holds one
        // unit of item 0, a beer.
        assertEquals("[{\"i\":0,\"q\":1}]", s.getJSONObject(0).getJSONArray("lines").toString())
    }

    @Test fun redeemBonsLaterSonderbonChangeAndCancel() {
        toTable(); order(9, "Bier 0,5 l", "Bier 0,5 l", "Bratwurst mit Brot", "Bratwurst mit Brot")
        app.click("🎫 Bons einlösen"); app.waitFor("🎫 Bierbon · in Rechnung: 2×")
        tap(inDialog("+")); tap(inDialog("+")); tap(inDialog("+"), 1)  // the free row takes none past the two beers
        // Two beers and two Bratwurst make € 18,60; two Bierbons give −€ 9,00, one is taken back,
        // and redeeming one leaves 18,60 − 4,50 = € 14,10.
        app.waitFor("Einlösen (2) · −€ 9,00"); tap(inDialog("−"))
        app.click("Einlösen (1) · −€ 4,50")
        app.waitFor("€ 14,10")
        assertTrue(Storno.toList(lastOrder().getJSONArray("items")).any { it.optBoolean("isBon") && it.getString("bonItemId") == "menubonb0000001" })
        // A later Sonderbon covers the second beer: 14,10 − 4,50 = € 9,60.
        app.click("🎫 Sonderbon nachträglich"); tap(inDialog("+")); app.click("Einlösen (1)")
        app.waitFor("€ 9,60")
        app.click("✎ Ändern"); app.waitFor("in Rechnung: 2× · davon schon zubereitet: 0×")
        // With neither Bratwurst prepared yet, one is cancelled: 9,60 − 4,80 = € 4,80, and the
        // stored total follows.
        tap(inDialog("+") and inRow("+", "Bratwurst mit Brot")); app.click("Stornieren (1)")
        app.waitFor("€ 4,80")
        assertEquals(4.8, lastOrder().getDouble("total"), 1e-9)
        app.click("✕ Stornieren"); app.click("Stornieren")
        app.waitFor("✕ Bestellung storniert")
        assertEquals("storniert", lastOrder().getString("status")); assertEquals("kellner", lastOrder().getString("cancelledBy"))
    }

    @Test fun submitHoldsStockLimitsAndAdjustsTheCartToAFreshMenu() {
        menu("menuschn0000001", JSONObject().put("soldCount", 38))
        toTable(); toMenu(1)
        // With 38 of 40 Schnitzel sold, only two of the three taps count, so the cart holds 2 ×
        // 12,90 + 4,80 = € 30,60.
        repeat(3) { plus("Schnitzel mit Pommes") }; plus("Bratwurst mit Brot")
        app.waitFor("Bestellen · € 30,60")
        menu("menuwurs0000001", JSONObject().put("isAvailable", false))
        // Advancing the Compose clock by 31 s lets the open menu pick up the Bratwurst switched
        // off just before.
        app.compose.mainClock.advanceTimeBy(31_000)
        app.waitFor("Nicht verfügbar")
        // One more Schnitzel is sold behind the screen, so on submit the cart shrinks to one
        // Schnitzel without Bratwurst, nothing is stored, and the resent order costs € 12,90.
        menu("menuschn0000001", JSONObject().put("soldCount", 39))
        app.click("Bestellen · € 30,60")
        app.waitFor("Bestellung angepasst – bitte prüfen und erneut senden. Schnitzel mit Pommes: nur noch 1 verfügbar; Bratwurst mit Brot: Nicht verfügbar")
        assertTrue(app.backend.records("orders").isEmpty())
        app.click("Bestellen · € 12,90"); app.waitFor("Zu zahlen")
        assertEquals(12.9, lastOrder().getDouble("total"), 1e-9)
    }

    @Test fun sendOrderClampsTheSonderbonShareToTheQuantity() {
        val m = runBlocking { Api.loadMenu(TestApp.PIN) }
        val lic = License(TestApp.LIC_ID, "", TestApp.PIN, true, emptyList())
        // The beer line asks for a Sonderbon share of 7 of 5 units and the Bratwurst passes −1;
        // the order marks all five beers as Sonderbon in one line and the Bratwurst as none, so
        // 9,60 is just two Bratwurst at € 4,80.
        runBlocking { Api.sendOrder(lic, 3, "Anna", listOf(CartLine(m.first { it.id == "menubier0000001" }, 5, "", 7), CartLine(m.first { it.id == "menuwurs0000001" }, 2, "scharf", -1))) }
        val o = lastOrder(); val items = Storno.toList(o.getJSONArray("items"))
        assertEquals(9.6, o.getDouble("total"), 1e-9)
        assertEquals(listOf("Bier 0,5 l:5:true", "Bratwurst mit Brot:2:false"),
            items.map { "${it.getString("menuItemName")}:${it.getInt("quantity")}:${it.getBoolean("isSonderbon")}" })
    }

    @Test fun offlineOrderIsQueuedWithItsTipAndSentLater() {
        toTable(); toMenu(2); plus("Bier 0,5 l")
        // The port is kept so a new backend can come back on it after the order is queued offline.
        val port = app.backend.port(); app.backend.close()
        app.click("Bestellen · € 4,50"); app.waitFor("⏳ Offline gespeichert", substring = true)
        app.compose.onNodeWithText("✎ Ändern").assertDoesNotExist()
        // Mach € 5 on a € 4,50 order is kept with the queued order as a tip of € 0,50.
        type("Mach (€)", "5"); app.click("✓ Fertig – Neuer Tisch"); app.waitFor("Tisch wählen – Anna")
        // The seed holds no orders (the stock test finds none before its submit), so the single
        // order this backend receives is the queued one.
        Backend(port, File("stubs/seed.json").readText()).use { b ->
            app.click("Jetzt senden")
            app.compose.waitUntil(10_000) { b.records("orders").size == 1 }
            assertEquals(0.5, b.records("orders")[0].getDouble("tipAmount"), 1e-9)
        }
    }
}

/** Split totals and partial storno on their own (no screen). */
class WaiterRulesTest {
    /**
     * The name is set to the id so assertions can read lines by id.
     */
    private fun line(id: String, price: Double, q: Int, printed: Boolean = false, sb: Boolean = false) = JSONObject()
        .put("menuItemId", id).put("menuItemName", id).put("price", price).put("quantity", q).put("isPrinted", printed).put("isSonderbon", sb)
    private fun order(vararg items: JSONObject) = parseOrder(JSONObject().put("id", "o1").put("tableNumber", 1).put("items", JSONArray(items.toList())))

    @Test fun splitTotalsLeaveOutSonderbonAndOverAssignmentAndSurviveRestore() {
        val o = order(line("bier", 4.5, 2), line("wurst", 4.8, 1), line("bier", 4.5, 1, sb = true))
        val items = Spl.items(o)
        val sp = SplitState("o1")
        // Assign keys are item index and family index: beer item 0 goes to both families, and the
        // Sonderbon beer (item 2) counts for nobody, so the Bratwurst's € 4,80 alone stays
        // unassigned.
        sp.assign["0:0"] = 1; sp.assign["0:1"] = 1; sp.assign["2:1"] = 1
        assertEquals(4.8, Spl.unassignedTotal(sp, items), 1e-9)
        // Giving the single Bratwurst to both families over-assigns it: item 1 has 1 − 2 = −1
        // left, nothing stays unassigned, and each family pays 4,50 + 4,80 = € 9,30.
        sp.assign["1:0"] = 1; sp.assign["1:1"] = 1
        assertEquals(-1, Spl.remaining(sp, items, 1)); assertEquals(0.0, Spl.unassignedTotal(sp, items), 1e-9)
        assertEquals(9.3, Spl.famTotal(sp, items, 0), 1e-9); assertEquals(9.3, Spl.famTotal(sp, items, 1), 1e-9)
        sp.assign.remove("1:1"); sp.fam[0].paid = true; sp.fam[0].tip = 0.7
        // The payload stored as the order's splits is read back: phase "pay", the positive
        // assignments, Familie A's paid flag and € 0,70 tip, and Familie B left with one beer at €
        // 4,50.
        val back = Spl.restore(parseOrder(JSONObject(o.raw.toString()).put("splits", Spl.payload(sp, items))))
        assertEquals("pay", back.phase); assertEquals(sp.assign.filterValues { it > 0 }, back.assign.toMap())
        assertEquals(SFam("Familie A", 0.7, true), back.fam[0]); assertEquals(4.5, Spl.famTotal(back, items, 1), 1e-9)
        // An order holding a storno line cannot be split.
        assertTrue(Spl.canSplit(o)); assertFalse(Spl.canSplit(order(line("bier", 4.5, 2), line("storno_bier", 4.5, -1))))
    }

    @Test fun partialStornoRemovesOpenUnitsFirstThenCounterBooksPrintedOnesWithDeposit() {
        val items = listOf(line("bier", 4.5, 2, printed = true), line("bier", 4.5, 1), line("deposit_surcharge", 2.0, 3, printed = true))
        // Cancelling 5 of 3 beers clamps to 3: the open unit is dropped directly, the two printed
        // ones get storno_bier −2 plus deposit_surcharge −2, so the change is −(3 × 4,50) − 2 ×
        // 2,00 = −17,50.
        val p = Storno.apply(items, "bier|0", 5, false, true)!!
        assertEquals(3, p.qty); assertEquals(1, p.direct); assertEquals(-17.5, p.delta, 1e-9)
        assertEquals(listOf("bier:2", "deposit_surcharge:3", "storno_bier:-2", "deposit_surcharge:-2"),
            p.items.map { "${it.getString("menuItemId")}:${it.getInt("quantity")}" })
        // With the fourth argument true, no unit is removed directly.
        assertEquals(0, Storno.apply(items, "bier|0", 1, true, false)!!.direct)
        // An unprinted beer is simply reduced from 3 to 2, and the deposit_return line stays as it
        // was.
        assertEquals(listOf("bier:2", "deposit_return:-1"), Storno.apply(listOf(line("bier", 4.5, 3), line("deposit_return", 2.0, -1)), "bier|0", 1, false, false)!!
            .items.map { "${it.getString("menuItemId")}:${it.getInt("quantity")}" })
        // Once both printed beers are countered, nothing of the article is left to cancel, and
        // apply gives null.
        assertNull(Storno.apply(p.items, "bier|0", 1, false, false))
    }
}

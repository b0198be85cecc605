/*
 * These tests exercise the Notfallmodus end to end under Robolectric: a local HTTP server started
 * from the screen, a second app joining it as a client, stopping with the sync back, and the
 * offline queue that holds orders and sales while the backend is unreachable. Each test drives the
 * screens through the TestApp rule and calls the server with plain HttpURLConnection requests. The
 * stub Backend is swapped by closing it and binding a new one to the same port, with either "{}"
 * (refuses orders) or the seed data. Emergency and OfflineQueue keep their state between calls, so
 * the @After hook resets the emergency state.
 */
package at.ralremex.app

import android.app.Application
import android.app.Notification
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** Notfallmodus (server, client, stop & sync) and the offline queue, on 127.0.0.1 only. */
@RunWith(AndroidJUnit4::class)
class EmergencyTest {
    @get:Rule val app = TestApp()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val lic = License(TestApp.LIC_ID, "Musikverein Ralremex", TestApp.PIN, true, emptyList())
    /**
     * Read relative to the working directory; it is used to bring a Backend back up with the same
     * data after it was closed.
     */
    private val seed = File("stubs/seed.json").readText()
    private val pin = TestApp.PIN

    /**
     * This is set in the constructor, so it is in place before any test method runs; the loopback
     * addresses the tests wait for depend on it.
     */
    init { System.setProperty("ralremex.notfall", "127.0.0.1") }

    /**
     * Emergency is shared across tests, so a server still running, a client still connected or an
     * old message would leak into the next test without this reset.
     */
    @After fun end() { Emergency.stopServer(ctx); Emergency.disconnectClient(); Emergency.message = "" }

    /** GET (or POST with a body) to the emergency server; the answer's text. */
    private fun http(path: String, body: String? = null): String {
        // Each call opens a fresh connection to the emergency port on loopback, with no timeout
        // set.
        val c = URL("http://127.0.0.1:${Emergency.PORT}$path").openConnection() as HttpURLConnection
        // Only a non-null body turns the request into a POST; otherwise the connection stays a
        // GET.
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // Reading the input stream throws IOException when nothing listens on the port or the
        // answer has an error status; the stop test relies on this.
        return c.inputStream.use { String(it.readBytes()) }
    }

    private fun startServer() {
        // Waiting for the running label makes sure the server listens before the first http()
        // call.
        app.click("📡 Notfallmodus"); app.click("Notfallserver starten"); app.waitFor("🛜 Notfallserver läuft")
    }

    /** What the page at / posts: waiter, table and the chosen articles. */
    private val pageOrder = """{"tableNumber":4,"waiterName":"Anna","items":[{"menuItemId":"menubier0000001",""" +
        """"menuItemName":"Bier 0,5 l","price":4.5,"quantity":2,"note":""}]}"""

    @Test fun serverAnswersTheDevicesInTheWlan() {
        startServer()
        app.waitFor("127.0.0.1:8787"); app.compose.onNodeWithContentDescription("QR-Code").assertExists()
        // Robolectric only records the service start, so the test takes that intent and builds the
        // service itself to read its foreground notification.
        val started = shadowOf(ctx).nextStartedService
        val service = Robolectric.buildService(EmergencyService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("RalreMex Notfallserver", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(JSONObject(http("/api/health")).getBoolean("ok"))
        assertTrue(http("/api/menu").contains("\"name\":\"Bier 0,5 l\""))
        assertEquals("Anna", JSONArray(http("/api/waiters")).getJSONObject(0).getString("name"))
        // The availability change made through Api shows up in the server's own /api/menu answer
        // right after.
        val patched = runBlocking { Api.request("PATCH", "/api/collections/menu/records/menubier0000001", pin, body = JSONObject().put("isAvailable", false)) }
        assertFalse(patched.getBoolean("isAvailable")); assertTrue(http("/api/menu").contains("\"isAvailable\":false"))
        assertTrue(http("/").contains("fetch(\"/api/orders\", { method: \"POST\""))
        // The page body posts 2 × 4.5, so the server lists the order with total 9.0.
        val id = JSONObject(http("/api/orders", pageOrder)).getString("id")
        val listed = JSONArray(http("/api/orders")).getJSONObject(0)
        assertEquals(id, listed.getString("id")); assertEquals(9.0, listed.getDouble("total"), 0.0)
        assertEquals("storniert", JSONObject(http("/api/orders/$id/cancel", "{}")).getString("status"))
        // The cancelled order still counts as one received and one open to send.
        app.waitFor("1 Gerät(e) verbunden · 1 Bestellung(en) empfangen · 1 offen zum Senden")
    }

    @Test fun anotherAppConnectsAsClientAndOrdersThroughTheServer() {
        startServer()
        // Logging out leads back to the start screen, where the client entry of the Notfallmodus
        // is offered.
        app.click("‹‹ Zurück"); app.click("Lizenz abmelden"); app.click("📡 Kein Internet? Notfallmodus")
        val ip = app.compose.onNodeWithText("Server-IP des Terminals")
        // Port 1 on loopback refuses the connection, so the first attempt must show the failure
        // before the plain IP is tried.
        ip.performTextInput("127.0.0.1:1"); app.click("Verbinden")
        app.waitFor("Verbindung fehlgeschlagen", substring = true)
        ip.performTextReplacement("127.0.0.1"); app.click("Verbinden")
        app.waitFor("🧑‍🍳 Kellner – Bestellungen aufnehmen")
        // This licence carries only the "kellner" role and an empty pin, matching the empty pin
        // the Api calls below use against the server.
        val local = License("LOKAL", "Notfallmodus", "", true, listOf("kellner"))
        val id = runBlocking {
            assertEquals(listOf("Anna", "Max"), Api.loadWaiters("").map { it.name })
            val bier = Api.loadMenu("").first { it.name == "Bier 0,5 l" }
            Api.sendOrder(local, 7, "Anna", listOf(CartLine(bier, 2, ""))).getString("id")
        }
        val o = JSONArray(http("/api/orders")).getJSONObject(0)
        assertEquals(id, o.getString("id")); assertEquals(7, o.getInt("tableNumber")); assertEquals(9.0, o.getDouble("total"), 0.0)
        // The order sent from the client is counted by the server as received.
        assertEquals(1, Emergency.receivedOrders)
        // A null result from cancelOrder goes with the server then listing the order as storniert.
        assertNull(runBlocking { Kl.cancelOrder(local, id) })
        assertEquals("storniert", JSONArray(http("/api/orders")).getJSONObject(0).getString("status"))
    }

    @Test fun stopAsksFirstThenSendsTheStoredOrdersBack() {
        startServer()
        val id = JSONObject(http("/api/orders", pageOrder)).getString("id")
        // Closing the stub frees the port so that another Backend can bind to it.
        val port = app.backend.port(); app.backend.close()
        Backend(port, "{}").use { // reachable, but without this licence: refuses every order
            app.click("⏹ Notfallmodus beenden"); app.waitFor("Notfallmodus beenden?")
            // The confirmation dialog is open but the server keeps running until "Server stoppen"
            // is pressed.
            assertTrue(Emergency.serverRunning)
            app.click("Server stoppen")
            app.waitFor("0 Bestellung(en) übertragen, 1 Fehler – bitte erneut versuchen.")
        }
        // The server is down after the stop even though the sync back failed; the order waits for
        // "Jetzt übertragen".
        assertThrows(IOException::class.java) { http("/api/health") }
        Backend(port, seed).use { b ->
            app.click("Jetzt übertragen"); app.waitFor("1 Bestellung(en) übertragen.")
            // The retried transfer keeps the table number 4 from pageOrder.
            assertEquals(4, b.record("orders", id).getInt("tableNumber"))
        }
    }

    @Test fun ordersAndCashSalesWaitOfflineAndAreSentLater() {
        val bier = runBlocking { Api.loadMenu(pin) }.first { it.name == "Bier 0,5 l" }
        val port = app.backend.port(); app.backend.close()
        val (order, sale) = runBlocking {
            // With the backend closed, sendOrder still returns an id, and lastQueued shows that
            // the order went into the queue.
            val o = Api.sendOrder(lic, 3, "Anna", listOf(CartLine(bier, 1, ""))).getString("id")
            assertTrue(OfflineQueue.lastQueued)
            o to Api.sendCashSale(lic, "Kasse 1", JSONArray().put(JSONObject().put("menuItemId", bier.id).put("quantity", 1)), 4.5, 0.0)
        }
        // A tip patched onto a queued order changes that entry, so the label below still shows two
        // entries, not three.
        assertTrue(OfflineQueue.patchQueued(order, JSONObject().put("tipAmount", 0.5)))
        app.waitFor("⏳ 2 offline gespeichert")
        Backend(port, seed).use { b ->
            app.click("Jetzt senden")
            app.compose.waitUntil(10_000) { OfflineQueue.count == 0 }
            app.waitFor("✓ 2 offline gespeicherte Einträge gesendet")
            // After the flush, every text containing "offline" must disappear from the screen.
            app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("offline", substring = true).fetchSemanticsNodes().isEmpty() }
            assertEquals(0.5, b.record("orders", order).getDouble("tipAmount"), 0.0)
            assertTrue(b.record("orders", sale).getBoolean("isCashRegisterOrder"))
        }
    }

    // ---- rules ----

    @Test fun localListsAreFilteredAndSortedLikeTheBackend() {
        startServer()
        // Builds an open, unarchived order at the given hour of one fixed day; later pairs
        // overwrite the defaults.
        fun o(id: String, hour: Int, vararg kv: Pair<String, Any>) = JSONObject().put("id", id).put("status", "open")
            .put("isArchived", false).put("timestamp", "2025-01-01 %02d:00:00.000Z".format(hour))
            .apply { kv.forEach { put(it.first, it.second) } }
        val cash = arrayOf<Pair<String, Any>>("isArchived" to true, "isCashRegisterOrder" to true, "waiterName" to "Kasse \"1\"", "status" to "paid")
        val ids = { l: List<JSONObject> -> l.joinToString("") { it.getString("id") } }
        runBlocking {
            // a open at 12, b open at 10 with an account, c paid cash at 11 (archived), d the same
            // but storniert at 13, e cash from another till at 9.
            listOf(o("a", 12), o("b", 10, "accountId" to "k1"), o("c", 11, *cash), o("d", 13, *cash, "status" to "storniert"),
                o("e", 9, *cash, "waiterName" to "Kasse 2")).forEach { Api.request("POST", "/api/collections/orders/records", pin, body = it) }
            // Only a and b are not archived; they come oldest first, 10 before 12, giving "ba".
            assertEquals("ba", ids(Api.loadOrders(pin, false)))
            // With true, the storniert sale d is included and the order is newest first (13, then
            // 11); the quotes in the till name must match exactly, and e's till is left out.
            assertEquals("dc", ids(Api.loadKasseSales(pin, "Kasse \"1\"", Date(0), true)))
            assertEquals("c", ids(Api.loadKasseSales(pin, "Kasse \"1\"", Date(0), false)))
            assertEquals("b", ids(Api.loadAccountOrders(pin)))
            // Archived orders after 10:30 newest first: d at 13 and c at 11, while e at 9 is too
            // early.
            assertEquals("dc", ids(Api.loadArchive(pin, Api.parseDate("2025-01-01 10:30:00.000Z")!!)))
        }
    }

    @Test fun withoutStoredDataTheServerRefusesOrFallsBackToWhatWasStored() {
        val port = app.backend.port(); app.backend.close()
        app.click("📡 Notfallmodus"); app.click("Notfallserver starten")
        // Without a stored menu the server does not start and tells the user to start it once with
        // internet.
        app.waitFor("Keine gespeicherte Speisekarte. Bitte den Notfallserver einmal mit Internet starten.")
        Backend(port, seed).use {
            runBlocking { // Max deactivated; only the unfiltered waiter list (as QR & Kellner loads it) and the menu stored
                Api.request("PATCH", "/api/collections/waiters/records/waitmaxi0000001", pin, body = JSONObject().put("isActive", false))
                Api.request("GET", "/api/collections/waiters/records", pin, mapOf("page" to "1"))
                Api.loadMenu(pin)
            }
        }
        // A null result means the server started from the stored data.
        assertNull(Emergency.startServer(ctx))
        val waiters = JSONArray(http("/api/waiters"))
        // Max was stored as inactive, and the server's waiter list leaves him out.
        assertEquals(listOf("Anna"), (0 until waiters.length()).map { waiters.getJSONObject(it).getString("name") })
        // The licence was never loaded online in this test, so nothing is stored to fall back on.
        val e = assertThrows(ApiError::class.java) { runBlocking { Api.loadLicenseRaw(lic) } }
        assertEquals("Keine gespeicherte Lizenz – bitte einmal online starten", e.message)
    }

    @Test fun syncBackHandsOrdersToTheQueueWhileOffline() {
        startServer()
        http("/api/orders", pageOrder)
        // A sync back is refused while the server still runs.
        runBlocking { assertEquals("Erst den Notfallmodus beenden.", Emergency.syncBack(lic)) }
        Emergency.stopServer(ctx); app.backend.close()
        runBlocking {
            // With the backend gone, the order counts as transferred because it is handed to the
            // offline queue; a second call finds nothing left.
            assertEquals("1 Bestellung(en) übertragen.", Emergency.syncBack(lic))
            assertEquals("Nichts zu synchronisieren.", Emergency.syncBack(lic))
        }
        app.waitFor("⏳ 1 offline gespeichert")
    }

    @Test fun queueKeepsEntriesOnNetworkErrorsCountsRejectionsAndTakesLostReplies() {
        val port = app.backend.port(); app.backend.close()
        // Each body has a 15-character id made of one repeated letter.
        fun body(c: Char) = JSONObject().put("id", "$c".repeat(15)).put("license", TestApp.LIC_ID).put("tableNumber", 1)
        runBlocking {
            // With no backend, post returns false and keeps the entry instead of throwing.
            assertFalse(OfflineQueue.post(pin, body('a'))); assertFalse(OfflineQueue.post(pin, body('b')))
            // No entry with id "c…" is queued, so the patch is not stored.
            assertFalse(OfflineQueue.patchQueued("c".repeat(15), JSONObject().put("tipAmount", 1)))
            assertEquals(0, OfflineQueue.flush()); assertEquals(2, OfflineQueue.count)
        }
        runBlocking { // a tip written while a flush is sending stays on the kept bon
            // The bare socket accepts but never answers, holding the flush mid-send while a tip is
            // patched onto entry "a"; closing the socket makes that send fail.
            val flush = ServerSocket(port).use { s ->
                val f = async(Dispatchers.IO) { OfflineQueue.flush() }
                s.accept().use { assertTrue(OfflineQueue.patchQueued("a".repeat(15), JSONObject().put("tipAmount", 2))) }
                f
            }
            assertEquals(0, flush.await())
        }
        // The queue is saved in SharedPreferences "ralremex_queue" under key "q", and the tip
        // written during the flush is in it.
        assertTrue(ctx.getSharedPreferences("ralremex_queue", 0).getString("q", "")!!.contains("\"tipAmount\":2"))
        Backend(port, "{}").use { // refuses: kept and counted, a fresh post is not queued
            runBlocking {
                // The refusing backend keeps both entries and counts them as rejected.
                assertEquals(0, OfflineQueue.flush()); assertEquals(2, OfflineQueue.failed)
                // A refused fresh post throws ApiError instead of being queued.
                assertThrows(ApiError::class.java) { runBlocking { OfflineQueue.post(pin, body('c')) } }
            }
            assertFalse(OfflineQueue.lastQueued)
            app.waitFor("⏳ 2 offline gespeichert · 2 abgelehnt")
        }
        Backend(port, seed).use { b ->
            runBlocking {
                // Entry "a" is created directly first, as if an earlier send arrived but its reply
                // was lost; the flush still counts two sent and the backend holds exactly two
                // orders.
                Api.request("POST", "/api/collections/orders/records", pin, body = body('a')) // arrived, reply lost
                assertEquals(2, OfflineQueue.flush())
            }
            assertEquals(0, OfflineQueue.count); assertEquals(0, OfflineQueue.failed)
            assertEquals(2, b.records("orders").size)
        }
    }
}

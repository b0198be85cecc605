/*
 * Robolectric UI tests for printer setup and the print hub. They drive the Compose screens through
 * TestApp, register a LanPrinter listening on localhost, create orders through Api against the
 * test backend, then check the slips the printer received and the order records the backend
 * stored. The station and order helpers build the state the Hub tests need before printing starts,
 * and stored and printed read the results back. Each test gets a fresh TestApp from the rule, and
 * tearDown stops Hub and closes the printer so polling and sockets do not carry into the next
 * test.
 */
package at.ralremex.app

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Vibrator
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LanPrinter

/**
 * Runs under Robolectric on a 480 by 1600 dp screen, so layout bounds, including the y positions
 * tick compares, are those of that size.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp")
class PrinterTest {
    /**
     * A JUnit rule, so every test gets its own TestApp with its compose rule and backend; unlike
     * StartTest it does not pass loggedIn = false.
     */
    @get:Rule val app = TestApp()
    /**
     * Created with port 0, so every registration reads the real port back through printer.port()
     * instead of a fixed number.
     */
    private val printer = LanPrinter(0)
    /**
     * Uses TestApp.LIC_ID and TestApp.PIN, so orders sent by order() and the hub started in the
     * last test address the same license as the UI.
     */
    private val lic = License(TestApp.LIC_ID, "Musikverein Ralremex", TestApp.PIN, true, emptyList())

    /**
     * Runs after every test, including tests that never started the hub.
     */
    @After fun tearDown() { Hub.stop(app.compose.activity); printer.close() }

    /**
     * performTextReplacement overwrites whatever the field already holds, so a prefilled value
     * cannot end up in front of the typed one.
     */
    private fun type(label: String, value: String) = app.compose.onNodeWithText(label).performTextReplacement(value)
    private fun waitUntil(ms: Long = 15_000, cond: () -> Boolean) = app.compose.waitUntil(ms, cond)
    /** Clicks the checkbox in the row of this label. */
    private fun tick(label: String) {
        // Takes the vertical centre of the label's row, then clicks the first toggleable node
        // whose centre lies within 10 px of it. For example, a label at y 412 and a box at y 405
        // differ by 7, so that box is clicked. If no box is that close, indexOfFirst returns -1
        // and the lookup fails the test.
        val y = app.waitFor(label).fetchSemanticsNode().boundsInRoot.center.y
        val boxes = app.compose.onAllNodes(isToggleable())
        boxes[boxes.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 10 }].performClick()
    }
    /**
     * hasText matches the whole text here, so this is true only when no node shows exactly this
     * text.
     */
    private fun gone(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /** The LAN stand-in as printer of one station with these categories, set up as the Druckerverwaltung does. */
    private fun station(vararg cats: String): String {
        // Works through Printers directly instead of the UI. The single() calls below make the
        // helper fail if a printer or station already exists.
        Printers.addLan("Bondrucker", "127.0.0.1", printer.port())
        Printers.addStation("Küche")
        val id = Printers.lanPrinters.single().id
        // Assigns the printer and categories by copying the station, so Printers.targetsFor on
        // each given category yields this printer id.
        Printers.updateStation(Printers.stations.single().copy(printerId = id, categories = cats.toSet()))
        return id
    }

    /** A waiter's order as Api.sendOrder sends it: menu item id to quantity; returns the order id. */
    private fun order(table: Int, vararg items: Pair<String, Int>): String = runBlocking {
        // The menu turns item ids into menu items. first() throws if an id is not on the menu, and
        // every line gets an empty note.
        val menu = Api.loadMenu(TestApp.PIN)
        Api.sendOrder(lic, table, "Anna", items.map { (id, q) -> CartLine(menu.first { it.id == id }, q, "") }).getString("id")
    }
    /**
     * Reads the order as the backend holds it, not as the app caches it.
     */
    private fun stored(id: String) = app.backend.record("orders", id)
    /**
     * One isPrinted flag per item, in item order. For example, an order with two lines that were
     * both printed gives [true, true].
     */
    private fun printed(id: String) = stored(id).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getBoolean("isPrinted") } }

    /**
     * Adds a printer through the form, sends a test slip, checks it is listed again after
     * Printers.init reloads it, then deletes it and checks a further init loads none.
     */
    @Test fun lanPrinterIsAddedTestedKeptOverRestartAndRemoved() {
        app.click("🖨 Druckerverwaltung")
        type("Name (z. B. Küche)", "Theke")
        type("IP-Adresse", "127.0.0.1")
        type("Port", "${printer.port()}")
        app.click("LAN-Drucker hinzufügen")
        app.click("Test")
        app.waitFor("Testbon gesendet.")
        // Waits up to 5 s for one job; single() also fails if more than one arrived.
        val job = printer.awaitJobs(1, 5000).single()
        // Jobs show formatting commands as bracketed tokens, so [CUT] shows the slip ended with
        // the cut.
        assertTrue(job, job.contains("Testbon") && job.contains("Theke") && job.contains("[CUT]"))
        Printers.init(app.compose.activity)  // what MainActivity does on a restart
        app.waitFor("127.0.0.1:${printer.port()}")
        app.click("🗑")
        waitUntil { gone("🖨 Theke") }
        Printers.init(app.compose.activity)
        assertTrue(Printers.lanPrinters.isEmpty())
    }

    @Test fun bluetoothPrinterIsScannedCoupledTestedAndRemoved() {
        val act = app.compose.activity
        // The adapter shadow is switched on and given one scan result, so a search can find
        // exactly one device named BT-Drucker.
        val adapter = (act.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(dev).setName("BT-Drucker")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, null, -50, 0L))
        app.click("🖨 Druckerverwaltung")
        app.click("🔍 Bluetooth-Drucker suchen")
        // Without granted permissions the first search only requests BLUETOOTH_SCAN and lists no
        // device to couple.
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(act).lastRequestedPermission.requestedPermissions)
        assertTrue(gone("Koppeln"))
        // After granting both scan and connect, the second search finds the device.
        shadowOf(act.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        app.click("🔍 Bluetooth-Drucker suchen")
        app.click("Koppeln")
        app.waitFor("nicht verbunden – wird gesucht …")
        // The printer answers: a service with a writable characteristic, then the connection.
        val gatt = shadowOf(dev).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(dev.address)
        app.waitFor("verbunden")
        app.click("Testbon")
        app.waitFor("Testbon gesendet.")
        // The last 20-byte block ends with the cut, so the whole slip went out.
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0), shadowOf(gatt).latestWrittenBytes.takeLast(4).toByteArray())
        app.click("Entfernen")
        waitUntil { gone("🖨 BT-Drucker") }
        // Removing must close the GATT connection, not only drop the entry from the list.
        assertTrue(shadowOf(gatt).isClosed)
    }

    /**
     * Creates and renames a station in the UI, assigns printer, category and Gesamtbon, and checks
     * the saved state after a reload. It then checks a test slip in CP858 and deletes the station.
     */
    @Test fun stationGetsNamePrinterCategoriesGesamtbonAndCharset() {
        Printers.addLan("Bondrucker", "127.0.0.1", printer.port())
        val pid = Printers.lanPrinters.single().id
        app.click("🖨 Druckerverwaltung")
        type("Neue Station (z. B. Küche)", "Grill")
        app.click("Anlegen")
        app.click("Umbenennen")
        type("Neuer Name", "Küche")
        app.click("OK")
        // Choosing this printer is what makes the station show "✓ Bondrucker".
        app.click("Bondrucker")
        tick("Speisen")
        tick("Gesamtbon (Kasse, Nachdruck) drucken")
        app.waitFor("✓ Bondrucker")
        // Waits until the Gesamtbon flag has reached Printers before init reloads the stored
        // state, so the reload checks persisted values.
        waitUntil { Printers.stations.single().gesamtbon }
        Printers.init(app.compose.activity)
        // The whole Station is compared, so the name, printer id, the single category and the
        // Gesamtbon flag must all have survived the reload.
        assertEquals(Station(Printers.stations.single().id, "Küche", pid, setOf("Speisen"), true), Printers.stations.single())
        assertEquals(listOf(pid), Printers.targetsFor("Speisen"))
        assertEquals(listOf(pid), Printers.gesamtTargets())
        // After choosing CP858 the test slip must begin with code page 19 and carry umlauts, ß and
        // € as typed.
        app.click("CP858")
        app.click("Test")
        val job = printer.awaitJobs(1, 8000).single()
        assertTrue(job, job.startsWith("[INIT][CODEPAGE 19]") && job.contains("Zeichensatz: CP858") && job.contains("ä ö ü Ä Ö Ü ß €"))
        app.click("Station löschen")
        waitUntil { Printers.stations.isEmpty() }
    }

    @Test fun hubPrintsOrdersOnTheirStationsWithTheChosenOptions() {
        station("Speisen", "Getränke")
        // Created before the hub starts, so it is printed only because the backlog option is
        // switched on below.
        val old = order(3, "menuschn0000001" to 2, "menubier0000001" to 1)
        // Cleared so that entries left by earlier activity cannot satisfy the later waitFor on the
        // log line.
        Hub.log.clear()
        app.click("📠 Druckzentrale")
        app.waitFor("Bondrucker · verbunden")
        app.click("Beim Start auch bereits offene, ungedruckte Bestellungen drucken")
        app.click("Fertig gedruckte Bestellungen als bezahlt archivieren")
        app.click("▶ Druckzentrale starten")
        // Starting the hub starts HubService. Robolectric only records the intent, so the test
        // builds the service from it to check the foreground notification, then destroys it.
        val started = shadowOf(app.compose.activity.application).nextStartedService
        assertEquals(HubService::class.java.name, started.component!!.className)
        val svc = Robolectric.buildService(HubService::class.java, started).create().startCommand(0, 1)
        assertEquals("Bestellungen werden automatisch gedruckt",
            shadowOf(svc.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        svc.destroy()
        // Backlog on: the order from before the start is printed, one slip per category.
        val jobs = printer.awaitJobs(2, 15_000)
        // Two jobs: one for Speisen and one for Getränke, since the station covers both categories
        // of the order.
        assertEquals(2, jobs.size)
        // The second job is the Speisen slip, with the category above the table number, the
        // quantity before the item name and the waiter line.
        assertTrue(jobs[1], jobs[1].contains("Speisen\nTisch 3") && jobs[1].contains("2x Schnitzel mit Pommes") && jobs[1].contains("Kellner: Anna"))
        // Auto-archive off: the order is only marked printed.
        waitUntil { stored(old).getString("status") == "printed" }
        assertEquals(listOf(true, true), printed(old))
        assertFalse(stored(old).getBoolean("isArchived"))
        app.waitFor("Tisch 3 · Speisen", substring = true)
        // Reprinting from the log entry sends the same Speisen slip again as a third job.
        app.click("Erneut drucken")
        assertTrue(printer.awaitJobs(3, 8000)[2].contains("2x Schnitzel mit Pommes"))
        app.click("⏹ Druckzentrale stoppen")
        app.waitFor("Status: Gestoppt")
        // Stopping must also stop the service that was started.
        assertEquals(HubService::class.java.name, shadowOf(app.compose.activity.application).nextStoppedService.component!!.className)
    }

    @Test fun kitchenShowsOpenItemsByCategoryWithAgeAndAlertsOnNewOnes() {
        val first = order(3, "menuschn0000001" to 2, "menubier0000001" to 1)
        // Moves the first order's timestamp back 20 minutes, so its age shows as "vor 20 Min.".
        runBlocking { Api.patchOrder(TestApp.PIN, first, JSONObject().put("timestamp", Api.pbString(Date(System.currentTimeMillis() - 20 * 60_000)))) }
        order(4, "menuschn0000001" to 1)
        app.click("🍳 Küche – offene Bestellungen")
        app.waitFor("Schnitzel mit Pommes")
        // 3× is the Schnitzel summed over both orders (2 + 1); 1× is the single beer.
        listOf("Speisen", "Getränke", "3×", "1×", "Bier 0,5 l").forEach { app.waitFor(it) }
        // The age of the first order appears on exactly two nodes.
        assertEquals(2, app.compose.onAllNodes(hasText("vor 20 Min.")).fetchSemanticsNodes().size)
        val vib = shadowOf(app.compose.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Vibration pattern of the alert: off, on, off and on times in milliseconds.
        val beep = listOf(0L, 120, 60, 120)
        // Orders already open when the screen loads must not trigger the alert.
        assertFalse(vib.pattern?.toList() == beep)
        order(5, "menuwurs0000001" to 1)
        app.waitFor("Bratwurst mit Brot")
        // An order arriving after the screen loaded must trigger the pattern within 3 s.
        waitUntil(3000) { vib.pattern?.toList() == beep }
        app.click("← Zurück")
        app.waitFor("🍳 Küche – offene Bestellungen")
    }

    @Test fun escPosSlipsCarryTheCharset() {
        // Charset 0 sends code page 0 and replaces non-ASCII letters, so Getränke prints as
        // Getraenke and Weißwein as Weisswein.
        Printers.charset = 0
        val st = LanPrinter.render(EscPos.stationSlip("Musikverein", 5, "Anna", "Getränke",
            listOf(SlipLine(2, "Weißwein 1/8", "ohne Eis"))))
        // „Ersatz“: plain ASCII, big category and table, no prices, no footer.
        assertTrue(st, st.startsWith("[INIT][CODEPAGE 0][ALIGN 1][BOLD 1]Musikverein\n[BOLD 0][SIZE 17]Getraenke\nTisch 5\n[SIZE 0]Kellner: Anna\n"))
        assertTrue(st, st.contains("[SIZE 1][BOLD 1]2x Weisswein 1/8\n[BOLD 0][SIZE 0]   -> ohne Eis\n"))
        // A station slip ends with a 32-dash rule, four feed lines and the cut, and it has no
        // bestellapp footer, unlike the Gesamtbon below.
        assertTrue(st, st.endsWith("-".repeat(32) + "\n[FEED 4][CUT]") && !st.contains("bestellapp"))
        // Charset 1 switches to code page 19 and keeps ä and ß unchanged.
        Printers.charset = 1
        assertTrue(LanPrinter.render(EscPos.stationSlip("", 1, "", "Getränke", listOf(SlipLine(1, "Weißwein", ""))))
            .let { it.startsWith("[INIT][CODEPAGE 19]") && it.contains("Getränke") && it.contains("1x Weißwein") })
        // Charset 3 selects code page 16 for the Gesamtbon, which starts with a larger, bold
        // header.
        Printers.charset = 3
        val g = LanPrinter.render(EscPos.gesamtSlip("Musikverein", "Danke für Ihren Besuch!", "KASSE Kasse 1", Date(),
            listOf(GLine(2, "Bier 0,5 l", 4.5), GLine(1, "Pfand", 2.0)), 11.0, true))
        assertTrue(g, g.startsWith("[INIT][CODEPAGE 16][ALIGN 1][SIZE 17][BOLD 1]Musikverein\n"))
        // Each line is padded to a fixed column, for example 2 × 4,50 = 9,00 after 13 spaces. The
        // sum 11,00 is the value passed in, and it matches 9,00 + 2,00.
        listOf("Selbstbestellung (Gast)\nbar beim Kellner zahlen\n", "2x Bier 0,5 l" + " ".repeat(13) + "€ 9,00\n",
            "[SIZE 1][BOLD 1]SUMME" + " ".repeat(20) + "€ 11,00\n").forEach { assertTrue(g, g.contains(it)) }
        assertTrue(g, g.endsWith("Danke für Ihren Besuch!\n\nbestellapp.example\n[FEED 4][CUT]"))
    }

    @Test fun printersPickStationTargetsAndTheGesamtbonPrinter() {
        // Both printers share host and port; only their ids tell them apart.
        Printers.addLan("A", "127.0.0.1", 9100); Printers.addLan("B", "127.0.0.1", 9100)
        val (a, b) = Printers.lanPrinters.map { it.id }
        listOf("Küche", "Theke", "Bar").forEach { Printers.addStation(it) }
        // The destructuring relies on stations being listed in the order they were added.
        val (k, t, bar) = Printers.stations.toList()
        Printers.updateStation(k.copy(printerId = a, categories = setOf("Speisen")))
        Printers.updateStation(t.copy(printerId = a, categories = setOf("Speisen", "Getränke")))
        // This station covers a category but has no printer.
        Printers.updateStation(bar.copy(categories = setOf("Getränke")))
        assertEquals(listOf(a), Printers.targetsFor("Speisen"))  // one slip, though two stations
        assertEquals(listOf(a), Printers.targetsFor("Getränke"))
        assertEquals(emptyList<String>(), Printers.targetsFor("Bons"))
        assertEquals(listOf(a), Printers.gesamtTargets())  // nobody marked: the first connected printer
        Printers.updateStation(Printers.stations[2].copy(gesamtbon = true))
        assertEquals(emptyList<String>(), Printers.gesamtTargets())  // marked, but without a printer
        Printers.updateStation(Printers.stations[2].copy(printerId = b))
        assertEquals(listOf(b), Printers.gesamtTargets())
        // Removing printer A leaves both stations pointing at an id that no longer exists, and
        // targetsFor then returns nothing.
        Printers.removeLan(Printers.lanPrinters[0])
        assertEquals(emptyList<String>(), Printers.targetsFor("Speisen"))
    }

    @Test fun hubPrintsOnlyNewPositionsOnceReportsMissingStationsAndArchives() {
        station("Speisen")
        // Placed before the start, so the hub must treat it as old and never print it.
        val before = order(2, "menuwurs0000001" to 1)
        Hub.log.clear()
        app.outage { // the start fails; what stood before it still counts as old once the server is back
            Hub.start(app.compose.activity, lic)
            waitUntil { Hub.lastError.startsWith("Start: keine Verbindung") }
        }
        // Once the server answers again the hub retries on its own and reaches "Läuft".
        waitUntil { Hub.statusText == "Läuft" }
        val food = order(5, "menuschn0000001" to 2)
        val drink = order(7, "menubier0000001" to 1)
        // The food order is printed, and because everything in it is printed it ends up archived
        // as paid.
        waitUntil { stored(food).getBoolean("isArchived") }
        assertEquals("paid", stored(food).getString("status"))
        // The drink order's category has no station, so the hub reports it by category and table
        // instead of printing.
        waitUntil { Hub.lastError == "Kein Drucker für „Getränke“ (Tisch 7) – Station zuweisen." }
        Thread.sleep(7000)  // two more polls
        // One job in total: the older order stays unprinted, the drink has no printer, and the two
        // extra polls did not print the food order again.
        assertEquals(1, printer.jobs().size)
        assertTrue(printer.jobs()[0].contains("Tisch 5"))
        assertEquals(listOf(false), printed(before))
        assertEquals(listOf(false), printed(drink))
        assertEquals("open", stored(drink).getString("status"))
        // The log holds one failed and one successful entry; sorting puts false first.
        assertEquals(listOf(false, true), Hub.log.map { it.ok }.sorted())
    }
}

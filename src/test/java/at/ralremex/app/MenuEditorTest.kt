/*
 * The menu editor is driven through its screens: the list display, creating and editing items,
 * deleting with a confirmation, CSV export through the share sheet, CSV import through the
 * document picker, and a receipt design stored on the licence and printed. Results are checked on
 * the stub backend's records after each save. The last test calls MenuCsv.plan directly to check
 * its parsing, matching and error rules.
 */
package at.ralremex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall tablet, so the lazy lists compose every row.
@Config(qualifiers = "w1000dp-h3000dp")
@RunWith(AndroidJUnit4::class)
class MenuEditorTest {
    @get:Rule val app = TestApp()

    private fun open() { app.click("📋 Speisekarte bearbeiten"); app.waitFor("Pfandhöhe (gilt für alle Pfand-Artikel): € 2,00") }
    /**
     * Finds a menu record in the backend by name, or returns null when none has it.
     */
    private fun menu(name: String) = app.backend.records("menu").firstOrNull { it.getString("name") == name }
    /**
     * Saves reach the backend asynchronously, so checks wait up to 10 s.
     */
    private fun waitMenu(cond: () -> Boolean) = app.compose.waitUntil(10_000, cond)

    @Test fun listShowsCategoriesAvailabilityStockAndSold() {
        app.api("PATCH", "/api/collections/menu/records/menuschn0000001", JSONObject().put("soldCount", 12))
        app.api("PATCH", "/api/collections/menu/records/menuwurs0000001", JSONObject().put("isAvailable", false))
        open()
        app.waitFor("Getränke"); app.waitFor("Speisen"); app.waitFor("Bons")
        // A limit of 40 with 12 sold leaves 28.
        app.waitFor("Limit 40 · noch 28 · 12 verkauft"); app.waitFor("Nicht verfügbar"); app.waitFor("€ 12,90")
    }

    @Test fun createWithInputErrorThenEditAvailabilityAndLimit() {
        open(); app.click("+ Neuer Artikel")
        app.click("Speichern"); app.waitFor("Name, Preis und Kategorie ausfüllen.")
        app.compose.onNodeWithText("Artikelname").performTextInput("Käsekrainer")
        // A decimal comma is accepted: "5,20" is saved as 5.2.
        app.compose.onNodeWithText("Preis (€)").performTextInput("5,20")
        app.click("Speisen"); app.click("♻ Pfand-Artikel"); app.click("Speichern")
        waitMenu { menu("Käsekrainer") != null }
        menu("Käsekrainer")!!.let { assertEquals(5.2, it.getDouble("price"), 0.0); assertEquals("Speisen", it.getString("category")); assertTrue(it.getBoolean("hasDeposit")) }
        // Tapping "✓ Verfügbar" switches availability off, which the record shows after saving.
        app.click("Bier 0,5 l"); app.click("✓ Verfügbar"); app.click("🔢 Stückzahl begrenzen")
        app.compose.onNodeWithText("Wie viel frei").performTextInput("100"); app.waitFor("Noch 100 verfügbar")
        app.click("Speichern")
        waitMenu { menu("Bier 0,5 l")!!.getInt("stockLimit") == 100 }
        assertFalse(menu("Bier 0,5 l")!!.getBoolean("isAvailable"))
        app.waitFor("Artikel gespeichert.")
    }

    @Test fun deleteAsksFirst() {
        open(); app.click("Bratwurst mit Brot"); app.click("Artikel löschen")
        // Cancelling keeps the item; only the second attempt, once confirmed, deletes it.
        app.click("Abbrechen"); app.click("Artikel löschen"); app.waitFor("Artikel löschen?"); app.click("Löschen")
        app.waitFor("„Bratwurst mit Brot“ gelöscht.")
        assertNull(app.backend.record("menu", "menuwurs0000001"))
    }

    @Test fun csvExportIsShared() {
        open(); app.click("CSV"); app.click("⬇ Exportieren")
        // The export starts with a byte order mark, removed here; fields are separated by
        // semicolons and rows end with CRLF.
        val text = app.shareExport().toString(Charsets.UTF_8).removePrefix("\uFEFF")
        assertTrue(text, text.startsWith("Kategorie;Name;Preis;Pfand;Limit;Verfügbar\r\nBons;Bierbon;4,50;Nein;;Ja\r\nGetränke;Bier 0,5 l;4,50;Ja;;Ja\r\n"))
        assertTrue(text.contains("Speisen;Schnitzel mit Pommes;12,90;Nein;40;Ja\r\n"))
    }

    @Test fun csvImportFromPickedFileShowsPreviewAndSaves() {
        val f = File.createTempFile("karte", ".csv").apply {
            // Bier changes its price, Käsekrainer is new, Soda keeps its price, and Brot has an
            // invalid price; that is 1 new, 1 changed, 1 unchanged and 1 error, and two rows are
            // applied.
            writeText("Kategorie;Name;Preis\nGetränke;Bier 0,5 l;4,80\nSpeisen;Käsekrainer;5,20\nGetränke;Soda 1/8;0,80\nSpeisen;Brot;gratis\n")
        }
        open(); app.click("CSV"); app.click("⬆ Importieren …")
        val sh = shadowOf(app.compose.activity)
        val req = sh.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // The picker result with the file's Uri is delivered on the UI thread.
        app.compose.runOnUiThread { sh.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        app.waitFor("1 neu · 1 geändert · 1 unverändert · 1 Fehler")
        app.waitFor("Zeile 5 („Brot“): Preis „gratis“ ist ungültig.")
        app.click("Übernehmen (2)"); app.waitFor("2 Artikel aus der CSV-Datei übernommen.")
        assertEquals(4.8, menu("Bier 0,5 l")!!.getDouble("price"), 0.0)
        assertEquals(5.2, menu("Käsekrainer")!!.getDouble("price"), 0.0)
    }

    @Test fun bonDesignIsSavedToTheLicenceAndPrinted() {
        // A paid order for table 4 gives the archive something to reprint.
        app.order(4, "Anna", "paid", Date(), 0.0, line("menubier0000001", "Bier 0,5 l", 4.5, 1))
        stubs.LanPrinter(0).use { printer ->
            Printers.addLan("Theke", "127.0.0.1", printer.port())
            open(); app.click("🧾 Bon")
            app.waitFor("Musikverein Ralremex").performTextReplacement("MV Testdorf")
            app.waitFor("Danke für Ihren Besuch!").performTextReplacement("Bis bald")
            app.click("Speichern"); app.waitFor("Bon-Gestaltung gespeichert.")
            app.backend.record("licenses", TestApp.LIC_ID).let {
                assertEquals("MV Testdorf", it.getString("receiptClubName")); assertEquals("Bis bald", it.getString("receiptFooterText"))
            }
            app.click("‹‹ Zurück"); app.click("📊 Auswertung & großes Archiv"); app.click("Heute"); app.click("Bezahlte"); app.click("Bestellungen")
            app.click("Tisch 4"); app.click("🖨 Bon erneut drucken")
            val job = printer.awaitJobs(1, 10_000)[0]
            assertTrue(job, job.contains("MV Testdorf") && job.contains("Bis bald"))
        }
    }

    @Test fun csvParsingRules() {
        val old = listOf(MenuItem("m1", "Bier", 4.5, "Getränke", true, null, 0, 0, true, false))
        // Quoted field holding ";" and doubled quotes; price 3,50 → 3.5; "ja" → true, "nein" →
        // false.
        val p = MenuCsv.plan("\uFEFFKategorie;Name;Preis;Pfand;Verfügbar\r\n" +
            "Getränke;\"Wein \"\"rot\"\"; 1/4\";3,50;ja;nein\r\n" +   // quoted ; and "" inside quotes
            "GETRÄNKE;bier;4.50;;\r\n" +                                // matched ignoring case, empty = unchanged
            "Speisen;Wurst;1.234,5;x;0\r\n\r\n" +                       // thousands dot, decimal comma; blank row skipped
            "Speisen;Suppe;3;vielleicht;\r\n" +                         // unknown yes/no value
            "Speisen;;3;;\r\n", old)
        assertEquals("", p.message)
        val (wein, bier, wurst) = p.rows
        assertEquals(listOf("Wein \"rot\"; 1/4", "3.5", "true", "false", "new"), listOf(wein.name, "${wein.price}", "${wein.dep}", "${wein.avail}", wein.status))
        // "bier" matches m1 regardless of case, and empty fields leave it unchanged.
        assertEquals(listOf("same", "m1"), listOf(bier.status, bier.old?.id))
        // "1.234,5" → 1234.5; "x" counts as yes and "0" as no.
        assertEquals(listOf(1234.5, true, false), listOf(wurst.price, wurst.dep, wurst.avail))
        assertEquals(listOf("Zeile 5 („Suppe“): Pfand „vielleicht“ nicht erkannt (Ja/Nein).", "Zeile 6: Name fehlt."), p.errors)
        // Comma-separated English headers also work, and the quoted "2,5" becomes 2.5.
        assertEquals(2.5, MenuCsv.plan("category,name,price\nX,Y,\"2,5\"", old).rows.single().price, 0.0)
        assertTrue(MenuCsv.plan("A;B\n1;2", old).message.startsWith("Kopfzeile nicht erkannt"))
        // A file with only the header gives a message instead of rows.
        assertEquals("Die Datei enthält keine Artikelzeilen.", MenuCsv.plan("Kategorie;Name;Preis\n", old).message)
    }
}

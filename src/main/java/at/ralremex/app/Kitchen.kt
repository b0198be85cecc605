package at.ralremex.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

// Küchen-/Bardisplay: offene Positionen als Summe je Artikel, sortiert nach
// Kategorie und Name. Steigt die Gesamtmenge, ertönt ein Signal.
// Gedruckte Positionen fallen heraus.
object Kitchen {
    val rows = mutableStateListOf<KRow>()
    var err by mutableStateOf("")
    var loaded = false
    var menu: List<MenuItem> = emptyList()
    var menuAt = 0L

    suspend fun refresh(ctx: Context, lic: License) {
        class Acc(val id: String, val name: String, var qty: Int, var oldest: Long)
        try {
            /**
             * Menu is fetched at most once per minute, or again while it is still empty.
             */
            if (menu.isEmpty() || System.currentTimeMillis() - menuAt > 60_000) {
                menu = Api.loadMenu(lic.pin); menuAt = System.currentTimeMillis()
            }
            val open = Api.loadOrders(lic.pin, false).map { parseOrder(it) }
                .filter { it.status == "open" || it.status == "printed" }
            val cat = menu.associate { it.id to it.category }

            // Summe je Artikel über alle offenen Bestellungen
            val agg = LinkedHashMap<String, Acc>()
            for (o in open) for (it in o.items) {
                if (it.printed || it.name.isEmpty()) continue
                // Items are grouped by menu item id; the first order seen sets the name and
                // starting time.
                val a = agg.getOrPut(it.menuItemId) { Acc(it.menuItemId, it.name, 0, o.ts.time) }
                a.qty += it.qty
                if (o.ts.time < a.oldest) a.oldest = o.ts.time   // älteste Bestellzeit je Artikel
            }
            val catOrder = mapOf("Speisen" to 0, "Getränke" to 1, "Sonstige" to 2)
            /**
             * Items without a menu entry count as "Sonstige"; unknown categories sort last (99).
             */
            val fresh = agg.values.map { KRow(it.id, it.name, it.qty, it.oldest, cat[it.id] ?: "Sonstige") }
                .sortedWith(compareBy({ catOrder[it.category] ?: 99 }, { it.category }, { it.name }))

            // Signal, wenn die Gesamtmenge gestiegen ist
            val prevQty = rows.sumOf { it.qty }
            val nowQty = fresh.sumOf { it.qty }
            /**
             * No signal on the first successful load. Only the total is compared, so a rise offset
             * by a drop elsewhere stays silent.
             */
            if (loaded && nowQty > prevQty) alert(ctx)

            rows.clear(); rows.addAll(fresh)
            loaded = true; err = ""
        } catch (e: Exception) {
            // On failure the previous rows stay visible and loaded is unchanged.
            err = "Keine Verbindung – Anzeige nicht aktuell."
        }
    }

    // Kurzer Ton + kurze Vibration
    private fun alert(ctx: Context) {
        try {
            val t = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 220)
            // Released once the tone is over, so repeated alerts don't pile up tone generators.
            Handler(Looper.getMainLooper()).postDelayed({ t.release() }, 300)
        } catch (e: Exception) {}
        try {
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // No delay, 120 ms on, 60 ms off, 120 ms on; -1 means no repeat.
            v?.vibrate(longArrayOf(0, 120, 60, 120), -1)
        } catch (e: Exception) {}
    }
}

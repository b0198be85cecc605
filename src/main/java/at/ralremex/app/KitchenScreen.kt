/*
 * Shows a kitchen display of open items, grouped by category, and reloads them from Kitchen every
 * five seconds while the screen is in composition. KitchenScreen draws nothing without a license.
 * Otherwise it keeps the display awake and reads Kitchen.rows and Kitchen.err to build the list.
 * CategoryHeader and KitchenRow draw each group heading and each item, and a row turns red once
 * its oldest order has waited longer than LATE_MS.
 */
package at.ralremex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Küchen-Display: zeigt alle offenen Positionen, nach Kategorie gruppiert.
 * Bleibt per keepScreenOn wach, solange der Screen sichtbar ist.
 */
@Composable
fun KitchenScreen(state: AppState) {
    // The return comes before both effects, so without a license no keep-awake flag is set and no
    // polling starts.
    val lic = state.license ?: return
    val ctx = LocalContext.current
    val view = LocalView.current

    // Keyed on Unit, so the flag is set once on entry and cleared in onDispose when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Beim Öffnen neu laden und dann alle 5 Sekunden frisch ziehen.
    LaunchedEffect(Unit) {
        // Cleared on every entry into the screen, before the first refresh.
        Kitchen.loaded = false
        // The loop ends only when the effect's coroutine is cancelled as the screen leaves
        // composition, and delay throws at that point.
        while (true) {
            Kitchen.refresh(ctx, lic)
            delay(5000L)
        }
    }

    val bg = Color(0xFF111827)
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .padding(14.dp),
    ) {
        // Kopf: Rückweg, Titel und Hinweis auf die automatische Aktualisierung.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only switches state.screen. The polling loop and keep-awake flag stop through the
            // effects' disposal.
            TextButton(onClick = { state.screen = Screen.MODES }) {
                Text("\u2190 Zurück", color = Color(0xFFe95420), fontWeight = FontWeight.Bold)
            }
            Text(
                "🍽️ Küche – offen",
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Aktualisiert automatisch", color = Color(0xFF9CA3AF), fontSize = 12.sp)
        }

        if (Kitchen.err.isNotEmpty()) {
            Text(Kitchen.err, color = Color(0xFFFCA5A5))
        }

        if (Kitchen.rows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✅", fontSize = 56.sp)
                    Text("Alles erledigt", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // distinct keeps the order of first appearance: rows in categories A, B, A give
            // headers A then B, with both A rows under A.
            val cats = Kitchen.rows.map { it.category }.distinct()
            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                cats.forEach { cat ->
                    item { CategoryHeader(cat) }
                    // LazyColumn requires unique keys, so every row id must be unique across all
                    // categories.
                    items(Kitchen.rows.filter { it.category == cat }, key = { it.id }) { row -> KitchenRow(row) }
                }
            }
        }
    }
}

/** Ab dieser Wartezeit wird ein Artikel rot hervorgehoben. */
private const val LATE_MS = 15 * 60_000L

@Composable
fun CategoryHeader(cat: String) =
    Text(cat, color = Color(0xFFe95420), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

/** Ein Artikel: Gesamtmenge, Name und wie lange die älteste Bestellung schon wartet. */
@Composable
fun KitchenRow(row: KRow) {
    // LATE_MS is 900,000 ms, so an order placed 16 minutes ago (960,000 ms) is late. The value is
    // computed only when this row is composed.
    val late = System.currentTimeMillis() - row.oldest > LATE_MS
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (late) Color(0xFF7F1D1D) else Color(0xFF1F2937)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps names aligned across rows regardless of the quantity's digit
        // count.
        Text("${row.qty}×", Modifier.width(72.dp), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(row.name, Modifier.weight(1f), color = Color.White, fontSize = 22.sp)
        Text(agoText(Date(row.oldest)), color = if (late) Color(0xFFFCA5A5) else Color(0xFF9CA3AF), fontSize = 13.sp)
    }
}

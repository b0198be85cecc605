package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RED = Color(0xFFC62828)
private val ORANGE = Color(0xFFEF6C00)
private val GREEN = Color(0xFF2E7D32)

// One order card; tapping it selects the order.
@Composable
private fun OrderTile(o: TOrder) {
    // Card background: cancelled, fully printed, or still open
    val bg = when {
        // Cancelled is checked first, so a cancelled order with nothing left unprinted keeps the
        // cancelled colour instead of the printed one.
        o.cancelled -> Color(0xFFFFEBEE)
        o.unprinted.isEmpty() -> Color(0xFFE8F5E9)
        else -> Color.White
    }
    // Tapping only sets Term.selId, so the selection is shared state outside this card.
    Card(
        Modifier.fillMaxWidth().clickable { Term.selId = o.id },
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row {
                Text(
                    if (o.cash) "Kasse" else "Tisch ${o.table}",
                    Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                Text(euro(o.total), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Text("${o.waiter} · ${agoText(o.ts)}", color = Color.Gray)
            if (o.cancelled) {
                // Any cancelledBy value other than "kellner", including an empty one, is shown as
                // Terminal.
                Text(
                    "Storniert (${if (o.cancelledBy == "kellner") "Kellner" else "Terminal"})",
                    color = RED, fontWeight = FontWeight.Bold
                )
            }
            if (o.guest) Text("Selbstbestellung (Gast)", color = ORANGE)
            if (o.accName.isNotEmpty()) Text("📒 Konto: ${o.accName}", color = ORANGE)
            if (o.nsplit > 0) Text("✂ geteilt", color = ORANGE)
            // Cancelled orders show no print status, so their remaining unprinted items are never
            // listed.
            if (!o.cancelled) {
                val u = o.unprinted
                if (u.isEmpty()) Text("✓ Alle geboniert", color = GREEN)
                else Text("Offen: " + u.joinToString(", ", transform = Drucker::label), color = RED)
            }
            // A tip of zero or below shows no line.
            if (o.tip > 0) Text("Trinkgeld ${euro(o.tip)}", color = Color.Gray)
        }
    }
}

package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val RED = Color(0xFFC62828); val ORANGE = Color(0xFFEF6C00); val GREEN = Color(0xFF2E7D32)
fun timeText(o: TOrder) = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(o.ts)

@Composable
fun TerminalScreen(state: AppState) {
    // Without a license, nothing is drawn and no polling starts.
    val lic = state.license ?: return; val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once while the screen stays in composition. Leaving the screen
    // cancels the effect and ends the polling loop.
    LaunchedEffect(Unit) {
        Term.loadCats(lic.pin)
        Kasse.loadDeposit(lic)
        Term.reloadAccountsLight(lic)
        var t = 0
        while (true) {
            Term.reload(lic)
            // With a 5 s delay, every sixth pass (about every 30 s) also refreshes categories and
            // accounts. Since t starts at 0, the first pass repeats the loads done just above.
            if (t % 6 == 0) { Term.loadCats(lic.pin); Term.reloadAccountsLight(lic) }
            t++
            delay(5000)
        }
    }
    // Open orders are searched before the archive. If the id is in neither, sel is null and the
    // tab content shows, even though selId stays set.
    val sel = Term.selId?.let { id -> Term.orders.find { it.id == id } ?: Term.archive.find { it.id == id } }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing the selection here keeps the detail view from reopening on return.
            TextButton(onClick = { Term.selId = null; state.screen = Screen.MODES }) { Text("←") }
            Text("Terminal", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val kc = Term.openAccIds.size
            // Tab indices 0–4 must match the when branches below, where any index past 3 shows
            // QrKellnerView.
            listOf("Offen (${Term.orders.size})", "Archiv", if (kc > 0) "Konten ($kc)" else "Konten", "Sonderbon", "QR & Kellner").forEachIndexed { i, l ->
                val on = Term.tab == i
                if (on) Button(onClick = { Term.tab = i; Term.selId = null }) { Text(l, maxLines = 1) }
                else OutlinedButton(onClick = { Term.tab = i; Term.selId = null; if (i == 1) scope.launch { Term.reloadArchive(lic) }; if (i == 2) scope.launch { Term.reloadAccounts(lic) } }, colors = if (i == 2 && kc > 0) ButtonDefaults.outlinedButtonColors(contentColor = ORANGE) else ButtonDefaults.outlinedButtonColors()) { Text(l, maxLines = 1) }
            }
        }
        if (Term.tab == 0 && kc0() > 0) {
            Spacer(Modifier.height(6.dp))
            Card(modifier = Modifier.fillMaxWidth().clickable { Term.tab = 2; scope.launch { Term.reloadAccounts(lic) } }, colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))) {
                Text("${kc0()} Konten warten auf Abrechnung – zur Kontenseite", color = ORANGE, modifier = Modifier.padding(8.dp), fontWeight = FontWeight.SemiBold)
            }
        }
        if (Term.err.isNotEmpty()) Text(Term.err, color = RED, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(6.dp))

        if (sel != null) OrderDetail(lic, sel, state)
        else when (Term.tab) {
            0 -> OpenList(lic)
            1 -> AuswertungView(lic, state)
            2 -> AccountsList(lic, state)
            3 -> SonderbonView(lic)
            else -> QrKellnerView(lic, state)
        }
    }
}

fun kc0(): Int = Term.openAccIds.size

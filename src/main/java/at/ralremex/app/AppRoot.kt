package at.ralremex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Start der Oberflaeche: Statusbalken und der Bildschirm, den [AppState.screen] nennt. */
@Composable
fun AppRoot(state: AppState) {
    // Beim App-Start die gespeicherte Lizenz live pruefen; wartende Offline-Eintraege alle 15 s
    // senden, solange die App offen ist; was gesendet wurde, zeigt einige Sekunden ein gruener Balken.
    var sent by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { state.checkLicenseNow() }
    LaunchedEffect(Unit) { while (true) { delay(15_000); if (OfflineQueue.count > 0) sent = OfflineQueue.flush() } }
    LaunchedEffect(sent) { if (sent > 0) { delay(4_000); sent = 0 } }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                if (Emergency.active) Bar("📡 Notfallmodus aktiv", RED)
                if (sent > 0) Bar("✓ $sent offline gespeicherte Einträge gesendet", GREEN)
                else if (OfflineQueue.count > 0) QueueBar { scope.launch { sent = OfflineQueue.flush() } }
                Column(Modifier.weight(1f)) {
                    when (state.screen) {
                        Screen.LOGIN -> LoginScreen(state)
                        Screen.MODES -> ModesScreen(state)
                        Screen.TERMINAL -> TerminalScreen(state)
                        Screen.PRINTERS -> PrinterSetupScreen(state)
                        Screen.HUB -> HubScreen(state)
                        Screen.KITCHEN -> KitchenScreen(state)
                        Screen.HELP -> HelpScreen(state)
                        Screen.EMERGENCY -> EmergencyScreen(state)
                        Screen.ARCHIV -> state.license?.let { AuswertungView(it, state) }
                        Screen.KASSE -> KasseScreen(state)
                        Screen.MENUED -> MenuEditorScreen(state)
                        Screen.WAITER -> WaiterScreen(state)
                        Screen.TABLE -> WaiterTableScreen(state)
                        Screen.ORDER -> WaiterOrderScreen(state)
                        Screen.CASH -> WaiterCashScreen(state)
                        Screen.MYORDERS -> WaiterMyOrdersScreen(state)
                        Screen.DONE -> WaiterDoneScreen(state)
                    }
                }
            }
        }
    }
}

@Composable
private fun Bar(text: String, color: Color) =
    Text(text, Modifier.fillMaxWidth().background(color).padding(6.dp), color = Color.White, fontWeight = FontWeight.Bold)

@Composable
private fun QueueBar(onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(ORANGE).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("⏳ ${OfflineQueue.count} offline gespeichert" + if (OfflineQueue.failed > 0) " · ${OfflineQueue.failed} abgelehnt" else "",
            Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
        TextButton(onSend) { Text("Jetzt senden", color = Color.White) }
    }
}

@Composable
fun LoginScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var connect by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("RalreMex", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Bitte die Lizenz-PIN eures Vereins eingeben.", color = Color.Gray)
        OutlinedTextField(pin, { pin = it.trim() }, label = { Text("Lizenz-PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth())
        Button({ scope.launch { state.login(pin) } }, enabled = pin.isNotEmpty() && !state.busy) {
            Text(if (state.busy) "Prüfe …" else "Freischalten")
        }
        if (state.error.isNotEmpty()) Text(state.error, color = RED, fontWeight = FontWeight.Bold)
        TextButton({ connect = true }) { Text("📡 Kein Internet? Notfallmodus") }
    }
    if (connect) EmergencyConnectDialog(state) { connect = false }
}

/** Hauptuebersicht: die Bereiche, die die Lizenz freischaltet, darunter die Verwaltung. */
@Composable
fun ModesScreen(state: AppState) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ state.logout() }) { Text("Lizenz abmelden") }
                Text(state.license?.name ?: "", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                TextButton({ state.screen = Screen.HELP }) { Text("📖", fontSize = 22.sp) }
            }
            if (state.licNote.isNotEmpty()) Text(state.licNote, color = ORANGE, fontWeight = FontWeight.Bold)
            if (state.allows("kellner")) ModeCard("🧑‍🍳 Kellner – Bestellungen aufnehmen") { state.screen = Screen.WAITER }
            if (state.allows("terminal")) ModeCard("🖥 Terminal") { state.screen = Screen.TERMINAL }
            if (state.allows("kassa")) ModeCard("💶 Kasse") { state.screen = Screen.KASSE }
            if (state.allows("kueche")) ModeCard("🍳 Küche – offene Bestellungen") { state.screen = Screen.KITCHEN }
            if (state.allowsAdmin()) {
                Text("Verwaltung", fontWeight = FontWeight.Bold, color = Color.Gray)
                ModeCard("📋 Speisekarte bearbeiten") { state.screen = Screen.MENUED }
                ModeCard("📊 Auswertung & großes Archiv") { state.screen = Screen.ARCHIV }
                ModeCard("🖨 Druckerverwaltung") { state.screen = Screen.PRINTERS }
                ModeCard("📠 Druckzentrale") { state.screen = Screen.HUB }
                if (state.allows("terminal")) ModeCard("📡 Notfallmodus") { state.screen = Screen.EMERGENCY }
            }
        }
    }
}

@Composable
private fun ModeCard(title: String, onClick: () -> Unit) = Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
    Text(title, Modifier.padding(18.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

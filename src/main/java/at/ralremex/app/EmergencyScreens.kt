/*
 * Compose screens for running or joining a local emergency server when the internet is down.
 * EmergencyScreen reads the shared Emergency state (running flag, pending count, address,
 * counters, message) and switches between a start view and a running view. Its buttons call the
 * top-level helpers below, which launch work on the composable's coroutine scope. While that work
 * runs, the helpers set a shared busy flag that disables the buttons. EmergencyConnectDialog takes
 * a server IP from a waiter and hands it to connectEmergency, which closes the dialog only when
 * the connection succeeds.
 */
package at.ralremex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun EmergencyScreen(state: AppState) {
    // Without a license the screen draws nothing, including the stop dialog, because every action
    // below needs lic.
    val lic = state.license ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same MutableState object is passed into the helpers so they can flip it from their
    // coroutines; the variables themselves are never reassigned.
    var busy = remember { mutableStateOf(false) }
    var confirmStop = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(14.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ state.screen = Screen.MODES }) { Text("‹‹ Zurück") }
                Text("📡 Notfallmodus", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
            Text(
                "Fällt das Internet länger aus, aber alle Geräte sind im selben WLAN, wird dieses Gerät zum " +
                    "lokalen Server. Kellner verbinden sich mit der Adresse unten, Terminal, Kasse und Druckzentrale " +
                    "arbeiten weiter. Nach dem Ausfall werden alle Bestellungen automatisch zum Server übertragen.",
                color = Color.Gray, fontSize = 13.sp,
            )

            // When stopped, the screen shows an upload card and the start button; when running, it
            // shows the address, a QR code, counters and the stop controls.
            if (!Emergency.serverRunning) {
                // The upload card appears only for a positive count, e.g. pending 3 shows "⏳ 3
                // Notfall-Bestellung(en) …".
                if (Emergency.pending > 0) {
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("⏳ ${Emergency.pending} Notfall-Bestellung(en) noch nicht übertragen", fontWeight = FontWeight.Bold)
                            Button(onClick = { sendPending(scope, lic, busy) }, enabled = !busy.value) { Text("Jetzt übertragen") }
                        }
                    }
                }
                // startEmergencyServer is a suspend function, so it is launched here; while busy
                // is set the label reads "Starte …" and the button is disabled.
                Button(onClick = { scope.launch { startEmergencyServer(lic, ctx, busy) } }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                    Text(if (busy.value) "Starte …" else "Notfallserver starten", fontSize = 18.sp)
                }
                Text("Tipp: einmal mit Internet starten, damit die aktuelle Speisekarte gespeichert ist. Das Gerät sollte am Strom hängen.", color = Color.Gray, fontSize = 12.sp)
            } else {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🛜 Notfallserver läuft", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text("Kellner tragen diese Adresse als Server-IP ein:", color = Color.Gray, fontSize = 13.sp)
                        // Shown as address and port joined by a colon, the form waiters type in as
                        // the server IP.
                        Text("${Emergency.address}:${Emergency.PORT}", fontWeight = FontWeight.Bold, fontSize = 30.sp, letterSpacing = 1.sp)
                        // Browser-Kellner scannen die Adresse als QR-Code.
                        val qr = remember(Emergency.address) { Beleg.qr("http://${Emergency.url()}").asImageBitmap() }
                        Image(qr, contentDescription = "QR-Code", modifier = Modifier.size(200.dp))
                        Spacer(Modifier.height(6.dp))
                        Text("${Emergency.connectedWaiters} Gerät(e) verbunden · ${Emergency.receivedOrders} Bestellung(en) empfangen · ${Emergency.pending} offen zum Senden", color = Color.Gray, fontSize = 13.sp)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton({ state.screen = Screen.TERMINAL }, Modifier.weight(1f)) { Text("📺 Terminal") }
                    OutlinedButton({ state.screen = Screen.HUB }, Modifier.weight(1f)) { Text("🧠 Druckzentrale") }
                }
                // The button only opens the confirmation dialog; the server is stopped from the
                // dialog's confirm button.
                Button(onClick = { confirmStop.value = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Text("⏹ Notfallmodus beenden", fontSize = 16.sp)
                }
            }

            if (Emergency.message.isNotEmpty()) {
                // The colour is inferred from the message text: green only if it contains
                // "übertragen" and not "Fehler". A message with both words is shown red, and an
                // empty message is not shown at all.
                val isOk = Emergency.message.contains("übertragen") && !Emergency.message.contains("Fehler")
                Text(Emergency.message, color = if (isOk) GREEN else RED, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The dialog sits outside the scrolling column. Confirming starts the stop-and-upload
    // coroutine and closes the dialog at once, without waiting for that work to finish.
    if (confirmStop.value) {
        AlertDialog(onDismissRequest = { confirmStop.value = false },
            title = { Text("Notfallmodus beenden?") },
            text = { Text("Der lokale Server wird gestoppt. Das Internet muss wieder erreichbar sein, bevor die auf diesem Gerät vergebenen Bestellnummern wieder genutzt werden können.") },
            confirmButton = { TextButton(onClick = { stopEmergencyFromScreen(scope, ctx, lic, busy); confirmStop.value = false }) { Text("Server stoppen") } },
            dismissButton = { TextButton(onClick = { confirmStop.value = false }) { Text("Nein") } })
    }
}

@Composable
fun EmergencyConnectDialog(state: AppState, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The field is prefilled with the last IP that Emergency.lastIp() returns.
    var ip = remember { mutableStateOf(Emergency.lastIp()) }
    var err = remember { mutableStateOf("") }
    var busy = remember { mutableStateOf(false) }
    // The dialog cannot be dismissed while a connection attempt is running.
    val tryClose = remember(onClose) { { if (!busy.value) onClose() } }
    // Outside taps and back presses go through tryClose. tryClose reads busy.value at call time,
    // so it uses the current state even though the lambda is remembered.
    AlertDialog(
        onDismissRequest = tryClose,
        title = { Text("Im Notfallmodus verbinden") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Kein Internet, aber ein Terminal im selben WLAN läuft als Notfallserver. IP-Adresse eingeben (steht groß im Terminal unter „Notfallmodus“).", color = Color.Gray, fontSize = 13.sp)
                // The Uri keyboard and single-line mode suit typing an address such as digits and
                // dots.
                OutlinedTextField(ip.value, { ip.value = it }, label = { Text("Server-IP des Terminals") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true)
                if (err.value.isNotEmpty()) Text(err.value, color = RED, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = { connectEmergency(scope, state, onClose, busy, err, ip) }, enabled = ip.value.isNotEmpty() && !busy.value) {
                // The label reads busy, so it switches to "Verbinde …" during an attempt.
                ConnectLabel(busy)
            }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy.value) { Text("Abbrechen") } },
    )
}

/** Lokal gespeicherte Notfall-Bestellungen an die Offline-Warteschlange übergeben. */
fun sendPending(scope: CoroutineScope, lic: License, busy: MutableState<Boolean>) {
    // The result string of syncBack replaces the shared message, which EmergencyScreen then
    // colours green or red.
    scope.launch {
        busy.value = true
        Emergency.message = Emergency.syncBack(lic)
        busy.value = false
    }
}

/** Mit Internet erst Speisekarte, Kellner und Lizenz speichern, dann den lokalen Server starten. */
suspend fun startEmergencyServer(lic: License, ctx: Context, busy: MutableState<Boolean>) {
    // busy is set before the network calls, so the start button stays disabled during both loading
    // and server start.
    busy.value = true
    // The loads run in order, and the first exception skips the rest. If loadMenu throws,
    // loadWaiters and loadLicenseRaw are not called, and the server starts with whatever was
    // stored before.
    try { Api.loadMenu(lic.pin); Api.loadWaiters(lic.pin); Api.loadLicenseRaw(lic) } catch (_: Exception) {} // offline: gespeicherte Daten
    // A null result becomes an empty message, which hides the message line on the screen.
    Emergency.message = Emergency.startServer(ctx) ?: ""
    busy.value = false
}

/** Server stoppen und die lokalen Bestellungen zum Server übertragen. */
fun stopEmergencyFromScreen(scope: CoroutineScope, ctx: Context, lic: License, busy: MutableState<Boolean>) {
    // The local server is stopped before syncBack runs, so the upload happens only after the
    // server is down.
    scope.launch {
        busy.value = true
        Emergency.stopServer(ctx)
        Emergency.message = Emergency.syncBack(lic)
        busy.value = false
    }
}

/** Als Kellner mit einem anderen Notfallgerät verbinden; bei Erfolg ohne Lizenz weiter. */
fun connectEmergency(scope: CoroutineScope, state: AppState, onClose: () -> Unit, busy: MutableState<Boolean>,
                     err: MutableState<String>, ip: MutableState<String>) {
    scope.launch {
        // Any earlier error is cleared first, so a stale message does not stay next to a new
        // attempt.
        busy.value = true; err.value = ""
        // connect returns an error text, or null on success.
        val e = Emergency.connect(ip.value)
        // busy is cleared before the outcome is handled, so after a failure the dialog can be
        // closed again and a retry is possible.
        busy.value = false
        // Only on success does the app switch to emergency-client mode and close the dialog; on
        // failure the error shows under the field.
        if (e != null) err.value = e else { state.enterEmergencyClient(); onClose() }
    }
}

@Composable
fun ConnectLabel(busy: MutableState<Boolean>) {
    // The label is kept in its own composable, so only it reads busy inside the confirm button.
    Text(if (busy.value) "Verbinde …" else "Verbinden")
}

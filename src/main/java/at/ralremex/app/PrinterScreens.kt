/*
 * Builds the two Compose screens for printer setup and the print hub, each as one LazyColumn
 * assembled from small building blocks below. Most data is read straight from the Printers and Hub
 * objects, while the screens keep only form text, the last test message and local copies of toggle
 * and charset settings. Printer rows pass their test messages up through rememberMsgRelay into the
 * setup screen's testMsg. On first composition both screens refresh the menu and reconnect saved
 * printers. The hub first requests notification permission on Android 13+ and, when BLE printers
 * are saved, Bluetooth permissions before reconnecting.
 */
package at.ralremex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Android 12 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime, while older
 * versions need fine location to scan. The same array is used both for the grant check and for the
 * request, so the two cannot ask for different sets.
 */
private fun blePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

@Composable
fun PrinterSetupScreen(state: AppState) {
    // Handed to the printer rows so their test actions run in coroutines that are cancelled when
    // this screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The LAN fields are kept as MutableState holders rather than plain values, so LanForm and the
    // add action share and update the same objects; the port starts as "9100".
    val lanName = remember { mutableStateOf("") }
    val lanHost = remember { mutableStateOf("") }
    val lanPort = remember { mutableStateOf("9100") }
    var newStation by remember { mutableStateOf("") }
    var testMsg by remember { mutableStateOf("") }
    // The result is ignored: granting does not start a scan, and PermissionRequest checks the
    // grants again on the next tap.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }
    // Keyed on Unit, so this runs once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        state.refreshMenu()
        Printers.connectSaved()
    }
    // Derived from the menu on every recomposition, for example items in Getränke, Speisen,
    // Getränke give [Getränke, Speisen]; each StationRow offers this list.
    val categories = state.menu.map { it.category }.distinct().sorted()

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SetupHeader(state) }
        if (Printers.message.isNotEmpty()) item { SetupMessage() }
        // Holds the last test result reported by a BLE or LAN row; it stays until another message
        // replaces it.
        if (testMsg.isNotEmpty()) item {
            Text(testMsg, color = GREEN,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(GREEN.copy(alpha = 0.12f)).padding(10.dp))
        }

        item { SetupHint() }
        item { SetupWarning() }
        item { PermissionRequest(permLauncher) }

        // Gescannte BLE-Geräte
        items(Printers.scanResults.toList()) { d -> ScanResultRow(d) }
        // Each row's callback overwrites testMsg, so only the newest test message is shown.
        items(Printers.blePrinters.toList()) { p ->
            BlePrinterRow(p, scope) {
                testMsg = it
            }
        }

        item { SetupDivider() }

        // LAN-Drucker
        items(Printers.lanPrinters.toList()) { p ->
            LanPrinterRow(p, scope) {
                testMsg = it
            }
        }
        item {
            // The holders themselves are passed, so edits in the form land in this screen's
            // remembered state and survive recomposition.
            LanForm(lanName, lanHost, lanPort)
        }

        item { SetupFooter() }
        item { SetupNote() }
        items(Printers.stations.toList()) { st -> StationRow(st, categories) }
        // The form gets the current text plus a setter; after adding a station it clears itself
        // through that setter.
        item { NewStationForm(newStation) { newStation = it } }
        item { SetupClose() }
    }
}

@Composable
fun HubScreen(state: AppState) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val license = state.license
    // Local copies are read from Printers once when remembered; HubToggles writes both Printers
    // and these copies so the switches redraw.
    var keepOn by remember { mutableStateOf(Printers.keepScreenOn) }
    var backlog by remember { mutableStateOf(Printers.printBacklog) }
    var autoArchive by remember { mutableStateOf(Printers.autoArchive) }
    val scope = rememberCoroutineScope()

    // The notification permission result is ignored; the hub screen works the same whether it is
    // granted or not.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { }
    // Saved printers are connected only when every requested permission was granted. On an empty
    // result map all() is true, so it connects as well.
    val blePermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) Printers.connectSaved()
    }

    // With no BLE printers saved the Bluetooth prompt is skipped and connectSaved runs at once;
    // otherwise it runs only from the permission callback.
    LaunchedEffect(Unit) {
        state.refreshMenu()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        if (Printers.blePrinters.isNotEmpty()) blePermLauncher.launch(blePermissions())
        else Printers.connectSaved()
    }
    // Reassigned on every recomposition: keepOn true but Hub.running false gives false, so the
    // display may turn off while the hub is stopped.
    view.keepScreenOn = keepOn && Hub.running
    // The view is the app's root, so leaving this screen lets the display go off again.
    DisposableEffect(view) { onDispose { view.keepScreenOn = false } }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HubHeader(state) }
        item { LicenseInfo(license, ctx) }
        item {
            // Each setting is passed as a value with a callback that updates the matching local
            // copy.
            HubToggles(backlog, { backlog = it }, autoArchive, { autoArchive = it }, keepOn, { keepOn = it })
        }
        item { HubDivider() }
        item { HubActions(state, ctx) }
        item { HubSection() }
        // A placeholder replaces the station list when it is empty.
        if (Printers.stations.isEmpty()) item { HubEmptyStations() }
        items(Printers.stations.toList()) { st -> HubStationRow(st) }
        item { HubLogHeader() }
        // Every log row gets the screen scope so reprints run as coroutines of this screen.
        items(Hub.log.toList()) { e -> HubLogRow(e, scope) }
        item { HubFooter() }
    }
}

// ---------------- Druckerverwaltung: Bausteine ----------------

@Composable
fun SetupHeader(state: AppState) {
    // Back only switches state.screen to MODES; it does not stop a scan or the hub.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { state.screen = Screen.MODES }) { Text("‹‹ Zurück") }
        Text("🖨 Druckerverwaltung", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SetupMessage() = Text(Printers.message, color = RED)

@Composable
fun SetupHint() {
    Column {
        Text("Bluetooth-Drucker", fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Text("Bluetooth am Gerät einschalten und suchen. Beim ersten Mal fragt die App nach der " +
            "Berechtigung „Geräte in der Nähe“ – bitte erlauben.", color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
fun SetupWarning() =
    Text("Auf Android 6 bis 11 muss für die Suche auch der Standort eingeschaltet sein.", color = ORANGE, fontSize = 13.sp)

@Composable
fun PermissionRequest(launcher: ActivityResultLauncher<Array<String>>) {
    val ctx = LocalContext.current
    // While a scan runs, the search button is replaced by a stop button.
    if (Printers.scanning) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Suche läuft …", Modifier.weight(1f))
        OutlinedButton(onClick = { Printers.stopScan() }) { Text("Stopp") }
    }
    // Without every permission the tap only asks for them; the next tap starts the search.
    else Button(onClick = {
        if (blePermissions().all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) Printers.startScan()
        else launcher.launch(blePermissions())
    }, modifier = Modifier.fillMaxWidth()) { Text("🔍 Bluetooth-Drucker suchen") }
}

@Composable
fun ScanResultRow(entry: ScanEntry) = Card(Modifier.fillMaxWidth()) { ScanEntryRow(entry) }

/** State for a row's test action; every new message goes on to [onMsg] and the state is cleared. */
@Composable
private fun rememberMsgRelay(onMsg: (String) -> Unit): MutableState<String> {
    // Remembered per row, so each row has its own message slot.
    val msg = remember { mutableStateOf("") }
    // Keyed on the text: a non-empty value is forwarded and reset to "", which restarts the effect
    // with an empty key that does nothing. Because of the reset, the same text sent twice in a row
    // is still forwarded both times.
    LaunchedEffect(msg.value) { if (msg.value.isNotEmpty()) { onMsg(msg.value); msg.value = "" } }
    return msg
}

@Composable
fun BlePrinterRow(p: BlePrinter, scope: CoroutineScope, onMsg: (String) -> Unit) {
    val msg = rememberMsgRelay(onMsg)
    // The card receives an id string made of the "ble:" prefix and the device address.
    Card(Modifier.fillMaxWidth()) { PrinterSetupCardContent(p, "ble:${p.address}", scope, msg) }
}

@Composable
fun SetupDivider() {
    Column {
        HorizontalDivider()
        Text("LAN-Drucker", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Braucht eine feste IP-Adresse im Netzwerk (im Router als Reservierung einrichten).", color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
fun LanPrinterRow(p: LanPrinter, scope: CoroutineScope, onMsg: (String) -> Unit) {
    val msg = rememberMsgRelay(onMsg)
    // LAN rows use PrinterSetupRow, while BLE rows use PrinterSetupCardContent with an id string.
    Card(Modifier.fillMaxWidth()) { PrinterSetupRow(p, scope, msg) }
}

@Composable
fun LanForm(name: MutableState<String>, host: MutableState<String>, port: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(name.value, LanNameChanged(name), Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name (z. B. Küche)") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(host.value, LanHostChanged(host), Modifier.weight(1f), singleLine = true, label = { Text("IP-Adresse") })
            // KeyboardType.Number only chooses the soft keyboard; typed text is not filtered, so
            // the port field can still hold non-digits.
            OutlinedTextField(port.value, LanPortChanged(port), Modifier.width(110.dp), singleLine = true, label = { Text("Port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        // The action is remembered without keys, so one instance built from the same holders is
        // kept across recompositions. Only the host must be non-blank; name and port may be empty.
        Button(onClick = remember { AddLanPrinterAction(name, host, port) }, enabled = host.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()) { Text("LAN-Drucker hinzufügen") }
    }
}

/** Zeichensatz für alle Drucker (siehe [EscPos.charsetNames]). */
@Composable
fun SetupFooter() {
    // cs is an index into EscPos.charsetNames and mirrors Printers.charset so the chosen button
    // redraws.
    var cs by remember { mutableStateOf(Printers.charset) }
    Column {
        HorizontalDivider()
        Text("Zeichensatz", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Umlaute falsch oder fehlen? Einen anderen Zeichensatz wählen und mit dem Testbon prüfen.", color = Color.Gray, fontSize = 13.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EscPos.charsetNames.forEachIndexed { i, n ->
                val pick = { Printers.charset = i; cs = i }
                // The selected charset shows as a filled button with a check mark, the others as
                // outlined buttons; both call the same pick.
                if (i == cs) Button(onClick = pick) { Text("✓ $n") } else OutlinedButton(onClick = pick) { Text(n) }
            }
        }
    }
}

@Composable
fun SetupNote() {
    Column {
        HorizontalDivider()
        Text("Stationen", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        Text("Eine Station (z. B. „Theke“, „Küche“) bekommt einen Drucker und die Kategorien der Speisekarte, " +
            "die dort gedruckt werden. Bei „Gesamtbon drucken“ drucken Kasse und Nachdruck den Gesamtbon dort; " +
            "ohne Markierung nimmt die App den ersten verbundenen Drucker.", color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
fun StationRow(st: Station, categories: List<String>) {
    Card(Modifier.fillMaxWidth()) {
        PrinterSetupCardContent(st, categories)
        // Deletes the station directly, without asking for confirmation.
        TextButton(onClick = { Printers.removeStation(st) }, modifier = Modifier.padding(start = 4.dp)) { Text("Station löschen", color = RED) }
    }
}

@Composable
fun NewStationForm(name: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, onChange, Modifier.weight(1f), singleLine = true, label = { Text("Neue Station (z. B. Küche)") })
        // The name is trimmed before it is added, and the button is disabled for blank or
        // whitespace-only text; afterwards the field is cleared.
        Button(onClick = { Printers.addStation(name.trim()); onChange("") }, enabled = name.isNotBlank()) { Text("Anlegen") }
    }
}

@Composable
fun SetupClose() =
    Text("Alle Einstellungen werden sofort auf diesem Gerät gespeichert. Gedruckt wird von der Kasse, " +
        "dem Terminal und der Druckzentrale.", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp))

// ---------------- Druckzentrale: Bausteine ----------------

@Composable
fun HubHeader(state: AppState) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.screen = Screen.MODES }) { Text("‹‹ Zurück") }
            Text("📠 Druckzentrale", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // Green only while the hub is running; the error line appears only when lastError is
        // non-empty.
        Text("Status: ${Hub.statusText}", color = if (Hub.running) GREEN else Color.Gray, fontWeight = FontWeight.SemiBold)
        Text("Gedruckte Bons: ${Hub.slipCount}", fontSize = 13.sp)
        if (Hub.lastError.isNotEmpty()) Text(Hub.lastError, color = RED, fontSize = 13.sp)
    }
}

@Composable
fun LicenseInfo(license: License?, ctx: Context) {
    // Charging state is read from BatteryManager during composition, so the warning updates only
    // when this part recomposes.
    val charging = (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging
    Column {
        Text(if (license != null) "Lizenz: ${license.name}" else "Keine Lizenz – bitte anmelden.", fontSize = 13.sp,
            color = if (license != null) Color.Gray else RED)
        if (!charging) Text("⚠ Das Gerät hängt nicht am Strom.", color = ORANGE, fontSize = 13.sp)
    }
}

@Composable
fun HubToggles(
    backlog: Boolean, onBacklog: (Boolean) -> Unit,
    autoArchive: Boolean, onAutoArchive: (Boolean) -> Unit,
    keepOn: Boolean, onKeepOn: (Boolean) -> Unit,
) {
    Column {
        // Each toggle writes the Printers setting first and then the screen's local copy.
        ToggleRow("Beim Start auch bereits offene, ungedruckte Bestellungen drucken", backlog) { Printers.printBacklog = it; onBacklog(it) }
        ToggleRow("Fertig gedruckte Bestellungen als bezahlt archivieren", autoArchive) { Printers.autoArchive = it; onAutoArchive(it) }
        ToggleRow("Bildschirm eingeschaltet lassen", keepOn) { Printers.keepScreenOn = it; onKeepOn(it) }
    }
}

@Composable
fun HubDivider() = HorizontalDivider()

@Composable
fun HubActions(state: AppState, ctx: Context) {
    val lic = state.license
    // lic comes from composition; Start stays disabled without a license, and the let guards the
    // click as well.
    if (Hub.running) Button(onClick = { Hub.stop(ctx) }, colors = ButtonDefaults.buttonColors(containerColor = RED),
        modifier = Modifier.fillMaxWidth()) { Text("⏹ Druckzentrale stoppen") }
    else Button(onClick = { lic?.let { Hub.start(ctx, it) } }, enabled = lic != null,
        modifier = Modifier.fillMaxWidth()) { Text("▶ Druckzentrale starten") }
}

@Composable
fun HubSection() = Text("Stationen", fontWeight = FontWeight.Bold, fontSize = 17.sp)

@Composable
fun HubEmptyStations() =
    Text("Noch keine Stationen – in der Druckerverwaltung anlegen und einem Drucker zuweisen.", color = Color.Gray)

@Composable
fun HubStationRow(st: Station) {
    // True only when the station has a printer id and Printers reports it connected; a null id
    // gives null, which is not == true.
    val ok = st.printerId?.let { Printers.isConnected(it) } == true
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(st.name, fontWeight = FontWeight.Bold)
            Text(Printers.printerName(st.printerId) + if (ok) " · verbunden" else " · nicht bereit",
                color = if (ok) GREEN else RED, fontSize = 13.sp)
            // Categories are sorted only for display; the station's own list is not changed.
            Text(if (st.categories.isEmpty()) "keine Kategorien" else st.categories.sorted().joinToString(", "), fontSize = 12.sp)
        }
    }
}

@Composable
fun HubLogHeader() {
    Column {
        HorizontalDivider()
        Text("Protokoll", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp))
        if (Hub.log.isEmpty()) Text("Noch nichts gedruckt.", color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
fun HubLogRow(e: HubLogEntry, scope: CoroutineScope) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((if (e.ok) "✓ " else "✗ ") + "${fmtTime(e.time)} · Tisch ${e.table} · ${e.category}",
                    color = if (e.ok) GREEN else RED, fontWeight = FontWeight.SemiBold)
                // Each line is shown as count and name, for example count 2 and name Bier give "2×
                // Bier".
                Text(e.waiter + " · " + e.lines.joinToString(", ") { "${it.count}× ${it.name}" }, fontSize = 12.sp)
            }
            // The reprint runs in the screen scope, so leaving the hub screen cancels a reprint
            // that is still running.
            TextButton(onClick = { scope.launch { Hub.reprint(e) } }) { Text("Erneut drucken") }
        }
    }
}

@Composable
fun HubFooter() =
    Text("Pro Fest nur EINE Druckzentrale starten, sonst wird doppelt gedruckt. Sie läuft als Dienst mit " +
        "Benachrichtigung weiter, auch bei dunklem Bildschirm.", color = Color.Gray, fontSize = 12.sp,
        modifier = Modifier.padding(vertical = 12.dp))

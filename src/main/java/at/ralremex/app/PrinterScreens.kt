package at.ralremex.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

/**
 * From Android 12 (S) BLE scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on
 * older versions scanning needs fine location instead.
 */
private fun blePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

@Composable
fun PrinterSetupScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    var lanName by remember { mutableStateOf("") }
    var lanHost by remember { mutableStateOf("") }
    var lanPort by remember { mutableStateOf("9100") }
    var newStation by remember { mutableStateOf("") }
    var testMsg by remember { mutableStateOf("") }
    // The result is ignored here; the user grants the permissions and the rows act on them later.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(Unit) {
        state.refreshMenu()
        Printers.connectSaved()
    }
    // Each category appears once, in sorted order, for the station rows.
    val categories = state.menu.map { it.category }.distinct().sorted()

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SetupHeader(state) }
        if (Printers.message.isNotEmpty()) item { SetupMessage() }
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
            LanForm(lanName, { lanName = it }, lanHost, { lanHost = it }, lanPort, { lanPort = it })
        }

        item { SetupFooter() }
        item { SetupNote() }
        items(Printers.stations.toList()) { st -> StationRow(st, categories) }
        item { NewStationForm(newStation) { newStation = it } }
        item { SetupClose() }
    }
}

@Composable
fun HubScreen(state: AppState) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val license = state.license
    // Seeded once from Printers; later changes to Printers do not update this local copy.
    var keepOn by remember { mutableStateOf(Printers.keepScreenOn) }
    var backlog by remember { mutableStateOf(Printers.printBacklog) }
    var autoArchive by remember { mutableStateOf(Printers.autoArchive) }
    val scope = rememberCoroutineScope()

    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { }
    val blePermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) Printers.connectSaved()
    }

    // Runs once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        state.refreshMenu()
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        // BLE permissions are asked only when BLE printers are saved. In that case connectSaved
        // runs from the launcher callback, and only if every permission was granted.
        if (Printers.blePrinters.isNotEmpty()) blePermLauncher.launch(blePermissions())
        else Printers.connectSaved()
    }
    // Reassigned on every recomposition, so the screen stays on only while both the toggle is on
    // and the hub is running.
    view.keepScreenOn = keepOn && Hub.running

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HubHeader(state) }
        item { LicenseInfo(license, ctx) }
        item {
            HubToggles(backlog, { backlog = it }, autoArchive, { autoArchive = it }, keepOn, { keepOn = it })
        }
        item { HubDivider() }
        item { HubActions(state, ctx) }
        item { HubSection() }
        if (Printers.stations.isEmpty()) item { HubEmptyStations() }
        items(Printers.stations.toList()) { st -> HubStationRow(st) }
        item { HubLogHeader() }
        items(Hub.log.toList()) { e -> HubLogRow(e, scope) }
        item { HubFooter() }
    }
}

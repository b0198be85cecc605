package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

/** Zeilenaufbau einer BLE-Drucker-Karte mit Testbon- und Entfernen-Aktion. */
@Composable
internal fun ColumnScope.PrinterSetupCardContent(
    printer: BlePrinter,
    id: String,
    scope: CoroutineScope,
    testMsg: MutableState<String>,
) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all width left over after the two buttons.
        Column(Modifier.weight(1f)) {
            // An empty name shows the address instead.
            Text("🖨 ${printer.name.ifEmpty { printer.address }}", fontWeight = FontWeight.Medium)
            // Connection state is read again on every recomposition, once for the text and once
            // for the colour.
            Text(
                if (Printers.isConnected(id)) "verbunden" else "nicht verbunden – wird gesucht …",
                color = if (Printers.isConnected(id)) GREEN else RED,
                fontSize = 12.sp,
            )
        }
        OutlinedButton(onClick = TestPrinterAction(scope, id, testMsg)) { Text("Testbon") }
        // remember keyed on printer keeps one RemovePrinterAction per printer, so the click handler
        // stays the same object across recompositions until printer changes.
        TextButton(onClick = remember(printer) { RemovePrinterAction(printer) }) { Text("Entfernen") }
    }
}

// Card content for one station: printer assignment, Gesamtbon option and category selection.
@Composable
internal fun ColumnScope.PrinterSetupCardContent(
    station: Station,
    categories: List<String>,
) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                var rename by remember(station.id) { mutableStateOf<String?>(null) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(station.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    // A blank new name leaves the name and the saved stations unchanged.
                    TextButton(onClick = { rename = station.name }) { Text("Umbenennen") }
                }
                rename?.let { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(r, { rename = it }, Modifier.weight(1f), singleLine = true, label = { Text("Neuer Name") })
                        TextButton(onClick = { if (r.isNotBlank()) Printers.updateStation(station.copy(name = r.trim())); rename = null }) { Text("OK") }
                    }
                }
                Text("Drucker:", fontSize = 13.sp)
                // A station's printerId must match one of these strings exactly: BLE printers get
                // a "ble:" prefix on their address, LAN printers use their id. BLE entries are
                // listed first.
                val all = Printers.blePrinters.map { "ble:${it.address}" } + Printers.lanPrinters.map { it.id }
                if (all.isEmpty()) Text("Zuerst einen Drucker hinzufügen.", fontSize = 12.sp)
                for (pid in all) {
                    val sel = station.printerId == pid
                    // Tapping the already selected printer clears the assignment, so a station can
                    // be left with no printer. Every change saves the stations through
                    // Printers.updateStation.
                    if (sel) Button(onClick = { Printers.updateStation(station.copy(printerId = null)) }, modifier = Modifier.fillMaxWidth()) { Text("✓ " + Printers.printerName(pid)) }
                    else OutlinedButton(onClick = { Printers.updateStation(station.copy(printerId = pid)) }, modifier = Modifier.fillMaxWidth()) { Text(Printers.printerName(pid)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = station.gesamtbon, onCheckedChange = { Printers.updateStation(station.copy(gesamtbon = it)) })
                    Text("Gesamtbon (Kasse, Nachdruck) drucken")
                }
                Text("Kategorien:", fontSize = 13.sp)
                if (categories.isEmpty()) Text("Speisekarte ist noch leer oder nicht geladen.", fontSize = 12.sp)
                for (cat in categories) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The station is saved with the category added or removed. A category
                        // that is not in the current menu list is never shown here, so it can't
                        // be unticked.
                        Checkbox(checked = station.categories.contains(cat), onCheckedChange = { on -> Printers.updateStation(station.copy(categories = if (on) station.categories + cat else station.categories - cat)) })
                        Text(cat)
                    }
                }
            }
}

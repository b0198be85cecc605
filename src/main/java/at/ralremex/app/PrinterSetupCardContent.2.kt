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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content for one station: printer assignment, Gesamtbon option and category selection.
@Composable
internal fun ColumnScope.PrinterSetupCardContent(
    station: Station,
    categories: List<String>,
) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(station.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    // A null result from stationNameInput leaves the name and config unchanged.
                    TextButton(onClick = { val n = stationNameInput(config.getStations(), station); if (n != null) { station.name = n; repo.updateConfig(config) } }) { Text("Umbenennen") }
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
                    // be left with no printer. Every change writes the whole config back through
                    // repo.updateConfig.
                    if (sel) Button(onClick = { station.printerId = null; repo.updateConfig(config) }, modifier = Modifier.fillMaxWidth()) { Text("✓ " + getLabel(pid)) }
                    else OutlinedButton(onClick = { station.printerId = pid; repo.updateConfig(config) }, modifier = Modifier.fillMaxWidth()) { Text(getLabel(pid)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = station.gesamtbon, onCheckedChange = { station.gesamtbon = it; repo.updateConfig(config) })
                    Text("Gesamtbon (Kasse, Nachdruck) drucken")
                }
                Text("Kategorien:", fontSize = 13.sp)
                if (categories.isEmpty()) Text("Speisekarte ist noch leer oder nicht geladen.", fontSize = 12.sp)
                for (cat in categories) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The station's category collection is changed in place and then
                        // persisted. A category that is not in the current menu list is never
                        // shown here, so it can't be unticked.
                        Checkbox(checked = station.categories.contains(cat), onCheckedChange = { on -> if (on) station.categories.add(cat) else station.categories.remove(cat); repo.updateConfig(config) })
                        Text(cat)
                    }
                }
            }
}

/*
 * Shows one scan result as a row: the name and address sit beside a pairing button, and a
 * remembered PrinterEntryPairAction for that entry handles the click.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ScanEntryRow(entry: ScanEntry) {
    Row(
        modifier = Modifier
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1 gives the text column all leftover width, which pushes the button to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.name, fontWeight = FontWeight.Medium)
            Text(entry.address, fontSize = 12.sp)
        }
        // Keying remember on entry builds a new handler only when a different entry is shown.
        Button(onClick = remember(entry) { PrinterEntryPairAction(entry) }) { Text("Koppeln") }
    }
}

package at.ralremex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
    testMsg: MutableState<String?>,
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
                color = if (Printers.isConnected(id)) Color(0xFF2E7D32) else Color(0xFFC62828),
                fontSize = 12.sp,
            )
        }
        OutlinedButton(onClick = BleTestAction(scope, id, testMsg)) { Text("Testbon") }
        // remember keyed on printer keeps one BleRemoveAction per printer, so the click handler
        // stays the same object across recompositions until printer changes.
        TextButton(onClick = remember(printer) { BleRemoveAction(printer) }) { Text("Entfernen") }
    }
}

/*
 * Shows one configured LAN printer as a row with its name and host:port, plus a test button and a
 * remove button. The test action gets the caller's coroutine scope and message state, while the
 * remove action only needs the printer.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Eine Druckerzeile: Name, Adresse, Testdruck und weitere Aktion.
 */
@Composable
fun PrinterSetupRow(
    p: LanPrinter,
    scope: CoroutineScope,
    testMsg: MutableState<String>,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the text column all the width the buttons leave, which pushes both
        // buttons to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("🖨 ${p.name}", fontWeight = FontWeight.Medium)
            Text("${p.host}:${p.port}", fontSize = 12.sp)
        }
        // A new test action is built on every recomposition, unlike the remembered remove handler
        // below.
        OutlinedButton(onClick = PrinterSetupTestLanAction(scope, p, testMsg)) {
              Text("Test")
            
        }
        // Keyed on p, so the same handler is reused across recompositions until the printer
        // changes.
        val onRemove = remember(p) { PrinterSetupRemoveLanAction(p) }
        TextButton(onClick = onRemove) {
              Text("🗑")
            
        }
    }
}

package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Aktionsknöpfe der Bestell-Detailansicht.
private class OrderDetailItem(
    private val order: TOrder,
    private val license: License,
    private val scope: CoroutineScope,
    private val confirmCancel: MutableState<Boolean>,
) {
    /**
     * Extension on LazyItemScope, so it can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Every button is disabled while Term.busy is set, so no second action starts during a
        // running one.
        Column(
            Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A cancelled order offers only the way back: clearing Term.bon and returning to the
            // table screen.
            if (order.cancelled) {
                Button(onClick = {
                    Term.bon = null
                    Term.screen = TScreen.TABLES
                }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Zurück") }
            } else {
                // Nachdruck nur, wenn noch Positionen ungedruckt sind
                if (order.unprinted.isNotEmpty()) {
                    OutlinedButton(onClick = {
                        scope.launch { orderDetailRun(scope, license) { Term.print(license, order.id) } }
                    }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Nachdruck") }
                }
                // An order with an account name is settled by choosing an account instead of
                // paying.
                val acc = order.accName.isNotEmpty()
                Button(onClick = { scope.launch {
                    if (acc) {
                        Term.bon = order
                        decideAfterConsumption(license)
                    } else {
                        // Without an account, the order is handed over through Term.consume to the
                        // movements screen.
                        Term.consume = order
                        Term.screen = TScreen.MOVEMENTS
                    }
                } }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text(if (acc) "Konto wählen" else "Bezahlen") }
                // Abbruch erst nach Bestätigung im Dialog
                OutlinedButton(onClick = { confirmCancel.value = true },
                    enabled = !Term.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = RED),
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) { Text("Abbrechen") }
            }
        }
    }
}

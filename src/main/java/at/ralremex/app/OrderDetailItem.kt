/*
 * Renders the action buttons for one order in the detail list. A cancelled order gets a single
 * archive-confirm button; any other order gets the print, pay, account, partial-cancel and cancel
 * actions. Actions that change the order go through orderDetailRun with the shared scope and
 * license, and every button is disabled while Term.busy is true. The full cancel only raises the
 * shared confirmCancel flag. ConfirmCancelClick and DismissCancelClick both reset that flag to
 * false, and only ConfirmCancelClick then cancels through Term.cancel.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Aktionsknöpfe der Bestell-Detailansicht.
class OrderDetailItem(
    private val order: TOrder,
    private val license: License,
    private val scope: CoroutineScope,
    private val confirmCancel: MutableState<Boolean>,
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Buttons stack at full width with 8 dp gaps; filled primary actions are 52 dp tall and
        // outlined secondary ones 48 dp.
        Column(
            Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A cancelled order (e.g. by a waiter) offers only confirming the cancellation, which
            // archives it.
            if (order.cancelled) {
                Button(onClick = {
                    orderDetailRun(scope, license) { Term.archiveOnly(license, order.id) }
                }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Storno bestätigen & archivieren") }
            } else {
                // Alles drucken & bonieren nur, wenn noch Positionen ungedruckt sind
                if (order.unprinted.isNotEmpty()) {
                    OutlinedButton(onClick = {
                        scope.launch { orderDetailRun(scope, license) { Term.print(license, order.id) } }
                    }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("🖨 Alles drucken & bonieren") }
                }
                // Paying prints what is left and archives the order; an order on an account is paid
                // through the account. Without one, an account can be chosen instead.
                val acc = order.accName.isNotEmpty()
                // The flag is remembered under order.id, so the account picker starts closed again
                // whenever the detail shows a different order.
                var pick by remember(order.id) { mutableStateOf(false) }
                // The dialog is composed only while pick is true. Both callbacks clear the flag,
                // but only a completed pick refreshes the detail, through refreshAfterDetailAction
                // with false.
                if (pick) KontoPickDialog(license, order, "Terminal",
                    onDone = { pick = false; refreshAfterDetailAction(scope, license, false) }, onClose = { pick = false })
                Button(onClick = {
                    orderDetailRun(scope, license) { Term.archivePaid(license, order.id) }
                }, enabled = !Term.busy, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Bezahlt – archivieren") }
                if (!acc) OutlinedButton(onClick = { pick = true }, enabled = !Term.busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("📒 Konto wählen") }
                OutlinedButton(onClick = { Kl.stg.clear(); Kl.editOpen = true }, enabled = !Term.busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("↩ Artikel stornieren (Teilstorno)") }
                // Stornieren erst nach Bestätigung im Dialog
                OutlinedButton(onClick = { confirmCancel.value = true },
                    enabled = !Term.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = RED),
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) { Text("Rechnung stornieren") }
            }
        }
    }
}

package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.TreeMap

@Composable
private fun OrderDetail(lic: License, o: TOrder, state: AppState) {
    val scope = rememberCoroutineScope()
    var confirmCancel by remember { mutableStateOf(false) }
    var belegId by remember { mutableStateOf<String?>(null) }
    // The receipt dialog shows while belegId is set, and dismissing it resets belegId to null.
    belegId?.let { id -> BelegDialog(lic, id) { belegId = null } }
    // Archived: present in the archive and no longer among the open orders
    val isArch = Term.archive.any { it.id == o.id } && Term.orders.none { it.id == o.id }
    // Editing is offered only for open orders that are not cancelled. After an edit the lists are
    // reloaded, and the selection is cleared when the whole order was cancelled.
    if (Kl.editOpen && !isArch && !o.cancelled) EditSheet(lic, o, "terminal") { r ->
        Term.reload(lic); if (r.cancelAll) Term.selId = null
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tisch ${o.table}", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, modifier = Modifier.weight(1f))
                if (isArch) {
                    TextButton({ belegId = o.id }) {
                        Icon(Icons.Filled.Receipt, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Beleg")
                    }
                }
            }
        }
        // TreeMap orders the category sections by the natural String order of the category name.
        // Within a category, items keep their order in o.items, and an order with no items shows
        // no category rows.
        val byCat = TreeMap<String, ArrayList<TItem>>()
        for (x in o.items) byCat.getOrPut(Term.catOf(x.menuItemId)) { ArrayList() }.add(x)
        byCat.forEach { (cat, items) ->
            item {
                orderCategory(cat, items, o, isArch, scope, lic)
            }
        }
        // Archived orders cannot be cancelled again, so the button is left out.
        if (!isArch) {
            item {
                OutlinedButton({ confirmCancel = true }, Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Close, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Rechnung stornieren")
                }
            }
        }
    }
    if (confirmCancel) AlertDialog(
        onDismissRequest = { confirmCancel = false },
        confirmButton = {
            TextButton({
                confirmCancel = false
                // The dialog closes first. This coroutine belongs to the composition, so leaving
                // this screen cancels a cancellation that is still running.
                scope.launch { Term.cancelOrder(lic, o) }
            }) {
                Text("Stornieren")
            }
        },
        dismissButton = { TextButton({ confirmCancel = false }) { Text("Abbrechen") } },
        title = { Text("Rechnung stornieren?") },
        text = { Text("Tisch ${o.table}, ${euro(o.total)} wird storniert und archiviert.") },
    )
}

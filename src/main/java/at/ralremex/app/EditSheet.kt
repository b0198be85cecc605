/*
 * Shows a dialog for partly cancelling an order's items. It groups the order's JSON items with
 * Storno.groups and keeps only groups with a positive net. The chosen quantity for each group
 * lives in the shared map Kl.stg under the group key; the minus and plus buttons change it, and n
 * sums it for the confirm button. On confirm, a coroutine loads the menu to find the deposit item
 * ids, calls Storno.runChosen, then calls onDone, and only then closes the dialog.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Teilstorno („✎ Ändern“ / „↩ Artikel stornieren“): je Artikel die Menge wählen, die storniert
 * wird. Noch nicht bonierte Mengen werden entfernt, bonierte per Gegenbuchung abgezogen, alles in
 * einem PATCH ([Storno.runMulti]). [from] wird cancelledBy, wenn dabei alles storniert wird. Die
 * Auswahl liegt in [Kl.stg]; [Kl.editOpen] schließt das Blatt.
 */
@Composable
fun EditSheet(lic: License, o: TOrder, from: String, onDone: suspend (Storno.Result) -> Unit) {
    val scope = rememberCoroutineScope()
    // Whether the order is paid is passed into the grouping; Storno.groups decides what that
    // changes.
    val paid = o.status == "paid"
    // Keyed on o.id and o.total, so the groups are rebuilt for another order or a changed total,
    // but not on recompositions caused by Kl.stg changes.
    val groups = remember(o.id, o.total) {
        Storno.groups(Storno.toList(o.raw.optJSONArray("items")), paid).filter { it.net > 0 }
    }
    // While busy is true, dismissing, cancelling and confirming are all blocked, so only one
    // cancellation request runs at a time.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // Gewählte Mengen, je Gruppe höchstens ihr Netto.
    val n = groups.sumOf { minOf(Kl.stg[it.key] ?: 0, it.net) }
    // Clearing Kl.stg before hiding means the next time the sheet opens, every group starts at
    // zero.
    val close = { Kl.stg.clear(); Kl.editOpen = false }

    // Tapping outside does nothing while a request runs.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text("↩ Artikel stornieren – Tisch ${o.table}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Menge pro Artikel wählen, die storniert wird. Noch nicht bonierte Mengen werden entfernt, bereits bonierte per Gegenbuchung abgezogen.",
                    color = Color.Gray, fontSize = 13.sp,
                )
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    groups.forEach { g ->
                        val v = minOf(Kl.stg[g.key] ?: 0, g.net)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(g.name + (if (g.sb) " 🎫" else ""), fontWeight = FontWeight.Bold)
                                Text(
                                    "in Rechnung: ${g.net}× · davon schon zubereitet: ${g.printed}×",
                                    color = Color.Gray, fontSize = 12.sp,
                                )
                            }
                            // At 1 the key is removed rather than set to 0, so Kl.stg only holds
                            // positive counts.
                            OutlinedButton(onClick = {
                                if (v <= 1) Kl.stg.remove(g.key) else Kl.stg[g.key] = v - 1
                            }) { Text("−") }
                            Text("$v", modifier = Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                            // Stops at the group's net; for example, with net 2 the value never
                            // goes past 2.
                            OutlinedButton(onClick = { if (v < g.net) Kl.stg[g.key] = v + 1 }) { Text("+") }
                        }
                    }
                }
                if (err.isNotEmpty()) Text(err, color = RED, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = n > 0 && !busy,
                onClick = {
                    busy = true; err = ""
                    scope.launch {
                        // Menu loading and the cancellation share one try block, so a failure in
                        // either ends up in the same error text.
                        val r = try {
                            // Pfand wird nur für Artikel mit Pfand mitstorniert.
                            Storno.runChosen(lic, o, Kl.stg, Api.loadMenu(lic.pin).filter { it.hasDeposit }.map { it.id }.toSet(), from)
                        } catch (e: Exception) {
                            // The dialog stays open and keeps its selection; resetting busy lets
                            // the user try again.
                            err = Storno.errorText(e)
                            busy = false
                            return@launch
                        }
                        // Erst nachladen lassen, dann schließen: das Schließen beendet diese Coroutine.
                        onDone(r)
                        close()
                    }
                },
            ) { Text(if (n > 0) "Stornieren ($n)" else "Stornieren") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = close) { Text("Abbrechen") } },
    )
}

/*
 * Adds two rows to a lazy list. The first is a scrollable bar for the period filter, the paid or
 * cancelled view and the exports. The second holds from and to date buttons, shown only while the
 * fourth filter is active. Period and date changes write to Adm and then reload through Adm.load
 * in the caller's scope. Exports pass the result of Adm's export functions to exportFile.
 */
package at.ralremex.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date

/* =========================================================
 *  FILTER-/MODUS-LEISTE
 * ========================================================= */
internal fun LazyListScope.FilterBar(
    paid: Boolean,
    scope: CoroutineScope,
    license: License,
    ctx: Context,
    exportFile: MutableState<Triple<String, ByteArray, String>?>,
    pickDate: (Context, Date, (Date) -> Unit) -> Unit
) {
    item {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            // Each label's index is the value stored in Adm.filter, so index 3 ("Eigener") is the
            // value the second row checks for.
            listOf("Heute", "Woche", "Monat", "Eigener").forEachIndexed { idx, label ->
                if (Adm.filter == idx)
                    // The active period is drawn filled with an empty click, so pressing it again
                    // starts no reload.
                    Button(onClick = {}) { Text(label) }
                else OutlinedButton(onClick = { Adm.filter = idx
                    scope.launch { Adm.load(license) } }) { Text(label) }
            }
            // The paid and cancelled toggles only set Adm.paid and, unlike filter changes, launch no
            // Adm.load.
            if (paid) Button(onClick = {}) { Text("Bezahlte") }
            else OutlinedButton(onClick = { Adm.paid = true }) { Text("Bezahlte") }
            // The highlight follows the paid parameter rather than Adm.paid, so it moves only when
            // the caller recomposes with a new value.
            if (!paid) Button(onClick = {},
                colors = ButtonDefaults.buttonColors(containerColor = RED)) { Text("Stornierte") }
            else OutlinedButton(onClick = { Adm.paid = false }) { Text("Stornierte") }
            // Each export button replaces exportFile.value with whatever the matching Adm export
            // call returns.
            OutlinedButton(onClick = {
                exportFile.value = Adm.exportCsv(license)
            }) { Text("↓ CSV") }
            OutlinedButton(onClick = {
                exportFile.value = Adm.exportExcel(license)
            }) { Text("↓ Excel") }
            OutlinedButton(onClick = {
                exportFile.value = Adm.exportPdf(license)
            }) { Text("↓ PDF") }
        }
    }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
            // The row item is emitted for every filter; for filters other than 3 it stays empty
            // apart from its vertical padding.
            if (Adm.filter == 3) {
                // Each button shows its current bound through fmt(), and its handler object writes
                // the picked date back and reloads.
                Button(onClick = PickFromDate(scope, license, ctx, pickDate)) { Text("▾ ${Adm.from.fmt()}") }
                Text("bis")
                Button(onClick = PickToDate(scope, license, ctx, pickDate)) { Text("▾ ${Adm.to.fmt()}") }
            }
        }
    }
}

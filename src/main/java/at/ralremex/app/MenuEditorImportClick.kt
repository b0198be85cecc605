/*
 * Applies a prepared CSV plan in a coroutine, saving rows one at a time while the busy flag is
 * set. Rows with status "same" are skipped, and the first save error ends the loop.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the CSV import: saves every row that is not unchanged; the first failure aborts the import. */
class MenuEditorImportClick(
    private val scope: CoroutineScope,
    private val plan: CsvPlan,
    private val lic: License,
    private val busyState: MutableState<Boolean>,
    private val dlgState: MutableState<String>,
    private val csvState: MutableState<CsvPlan?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setBusy(busyState, true)
            var done = 0; var errAbort: String? = null
            for (r in plan.rows) {
                if (r.status == "same") continue
                // Passes the existing item's id when the row has an old item, otherwise null.
                val err = Me.save(lic, r.old?.id, MenuCsv.toBody(r, lic))
                if (err != null) { errAbort = err; break }
                done++
            }
            setBusy(busyState, false)
            // done counts only the rows saved before the failure, so two saves and then an error
            // reports 2.
            if (errAbort != null) Me.setErr("Import abgebrochen nach $done Artikeln: $errAbort (Import einfach erneut starten)")
            else { Me.setMsg("$done Artikel aus der CSV-Datei übernommen."); Me.setErr("") }
            // Reload and closing the dialog happen after both success and abort.
            Me.reload(lic)
            setDlg(dlgState, ""); setCsv(csvState, null)
        }
    }
}

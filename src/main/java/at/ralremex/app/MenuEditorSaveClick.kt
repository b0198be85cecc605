/*
 * Writes the trimmed club name and footer from the draft states to the license in a coroutine,
 * then copies them into Printers and reloads.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Save the bon-design settings (club name / footer text) to the license via PATCH, then reload. */
class MenuEditorSaveClick(
    private val scope: CoroutineScope,
    private val lic: License,
    private val clubState: MutableState<String>,
    private val footState: MutableState<String>,
    private val dlgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val body = org.json.JSONObject()
                    .put("receiptClubName",     getClub(clubState).trim())
                    .put("receiptFooterText",   getFooter(footState).trim())
                Api.patchLicense(lic, body)
                // Printers is updated only after patchLicense returns without throwing, so a
                // failed request leaves the printer texts as they were.
                Printers.clubName = getClub(clubState).trim()
                Printers.footerText = getFooter(footState).trim()
                Me.setMsg("Bon-Gestaltung gespeichert.")
                Me.reload(lic)
            } catch (e: Exception) { Me.setErr("Speichern fehlgeschlagen.") }
            // Runs after success and failure alike, so the dialog always closes; a failure shows
            // only a generic message.
            setDlg(dlgState, "")
        }
    }
}

/*
 * Closes the editor dialog by resetting the shared dialog state through setDlg.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Dismiss the dialog. */
class MenuEditorDismissDialog(
    private val dlgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setDlg(dlgState, "")
    }
}

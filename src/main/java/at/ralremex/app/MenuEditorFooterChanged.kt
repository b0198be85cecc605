/*
 * Stores each edited footer value untrimmed in the draft state; MenuEditorSaveClick trims it on
 * save.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Receipt-footer text: update the draft. */
class MenuEditorFooterChanged(
    private val footState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setFooter(footState, value)
    }
}

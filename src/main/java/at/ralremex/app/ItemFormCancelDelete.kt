package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Delete-dialog cancel/dismiss: just closes the confirmation dialog. */
class ItemFormCancelDelete(
    private val confirmDelState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only closes the dialog; the item and error state are left untouched.
        setConfirmDel(confirmDelState, false)
    }
}

package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Delete-dialog confirm: close the dialog, remove the item, report the result via onDone or the error state. */
class ItemFormDeleteConfirm(
    private val scope: CoroutineScope,
    private val confirmDelState: MutableState<Boolean>,
    private val lic: License,
    private val item: MenuItem,
    private val onDone: (String) -> Unit,
    private val errState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the delete starts, so it stays closed even if deletion fails.
        setConfirmDel(confirmDelState, false)
        scope.launch {
            val err = Me.delete(lic, item.id)
            // A non-null result is the error text; null means the item was deleted.
            if (err != null) {
                setFormErr(errState, err)
            } else {
                onDone("„" + item.name + "“ gelöscht.")
            }
        }
    }
}

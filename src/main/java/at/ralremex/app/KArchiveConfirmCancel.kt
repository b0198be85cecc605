/*
 * Confirm handler for the cancel dialog that hides the dialog by clearing confirm and then
 * launches the sale cancellation as a coroutine in the given scope.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KArchiveConfirmCancel(
    private val scope: CoroutineScope,
    private val confirm: MutableState<Boolean>,
    private val lic: License,
    private val det: TOrder,
    private val state: AppState
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before launch, so the dialog closes without waiting for the
        // suspended cancellation.
        confirm.value = false
        scope.launch(block = KArchiveCancelSaleCoroutine(lic, det, state))
    }
}

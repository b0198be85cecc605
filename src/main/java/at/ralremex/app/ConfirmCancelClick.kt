/*
 * Click handler that confirms a full cancellation: it first closes the dialog by clearing the
 * shared flag, then runs Term.cancel for the order through orderDetailRun.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ConfirmCancelClick(
    private val confirmCancel: MutableState<Boolean>,
    private val license: License,
    private val order: TOrder,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        confirmCancel.value = false
        orderDetailRun(scope, license) {
            Term.cancel(license, order.id)
        }
    }
}

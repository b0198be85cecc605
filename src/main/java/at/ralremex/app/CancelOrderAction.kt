/*
 * Hides the confirmation, then cancels the order in the given scope and, on success, clears the
 * selection and reloads.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelOrderAction(
    private val scope: CoroutineScope,
    private val confirm: MutableState<Boolean>,
    private val license: License,
    private val order: TOrder
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
        scope.launch {
            val e = Adm.cancelOrder(license, order.id)
            // A null result means success and clears info.
            Adm.info = e ?: ""
            if (e == null) { Adm.selId = null; Adm.load(license) }
        }
    }
}

/*
 * Click handler that clears delW at once, then deletes the waiter asynchronously.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteWaiterClick(
    private val scope: CoroutineScope,
    private val delW: MutableState<WaiterRec?>,
    private val license: License,
    private val waiter: WaiterRec
) : () -> Unit {

    override fun invoke() {
        delW.value = null
        scope.launch {
            // A null result means success, so any earlier error is cleared.
            SelfOrderManager.err = SelfOrderManager.deleteWaiter(license, waiter) ?: ""
        }
    }

}

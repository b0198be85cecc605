/*
 * Click handler that empties the shared delW waiter selection state.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class ClearWaiterClick(
    private val delW: MutableState<WaiterRec?>
) : () -> Unit {

    override fun invoke() {
        delW.value = null
    }

}

/*
 * Click handler that adds a waiter on a coroutine, using the name input trimmed at click time.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddWaiterClick(
    private val scope: CoroutineScope,
    private val newName: MutableState<String>,
    private val license: License
) : () -> Unit {

    override fun invoke() {
        val n = newName.value.trim()
        scope.launch {
            val e = SelfOrderManager.addWaiter(license, n)
            // A non-null result is an error message, shown while the typed name is kept; success
            // clears both.
            if (e != null) {
                SelfOrderManager.err = e
                return@launch
            }
            SelfOrderManager.err = ""
            newName.value = ""
        }
    }

}

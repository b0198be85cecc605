/*
 * Sends a test receipt to printer id inside a coroutine, then writes a success or failure message
 * into the shared testMsg state.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TestPrinterAction(
        private val scope: CoroutineScope,
        private val id: String,
        private val testMsg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ok = Printers.test(id)
            testMsg.value =
                if (ok) "Testbon gesendet." else "Testbon konnte nicht gesendet werden."
        }
    }
}

/*
 * Click handler that sends a test receipt to one LAN printer inside a coroutine and writes the
 * outcome into testMsg.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Klick-Aktion für einen LAN-Testbon-Button im Druckerbereich. */
internal class PrinterSetupTestLanAction(
    private val scope: CoroutineScope,
    private val printer: LanPrinter,
    private val testMsg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ok = Printers.test(printer.id)
            // Any false result from Printers.test shows the unreachable message.
            testMsg.value = if (ok) "Testbon gesendet." else "Drucker nicht erreichbar."
        }
    }
}

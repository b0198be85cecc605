/*
 * Adds a LAN printer from the three form states, then clears name and host and resets the port
 * text to 9100.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class AddLanPrinterAction(
    private val lanName: MutableState<String>,
    private val lanHost: MutableState<String>,
    private val lanPort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val host = lanHost.value
        // Blank or non-numeric port text falls back to 9100.
        val port = lanPort.value.toIntOrNull() ?: 9100
        Printers.addLan(lanName.value.trim(), host, port)
        lanName.value = ""
        lanHost.value = ""
        lanPort.value = "9100"
    }
}

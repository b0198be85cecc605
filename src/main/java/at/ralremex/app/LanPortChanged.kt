/*
 * Keeps only the digits of edited port text, so "91-00" is stored as "9100".
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class LanPortChanged(private val lanPort: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        lanPort.value = input.filter { it.isDigit() }
    }
}

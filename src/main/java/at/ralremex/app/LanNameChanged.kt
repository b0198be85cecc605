/*
 * Stores the edited name untrimmed; AddLanPrinterAction trims it when adding.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class LanNameChanged(private val lanName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        lanName.value = it
    }
}

/*
 * Stores each edited host text in the shared state with surrounding whitespace removed.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class LanHostChanged(private val lanHost: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        lanHost.value = input.trim()
    }
}

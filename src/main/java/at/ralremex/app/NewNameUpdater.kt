/*
 * Text-change callback that stores each edited value into the shared name state.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class NewNameUpdater(
    private val newName: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        newName.value = it
    }

}

/*
 * Resets the confirmPart state to false, so any composable that reads it recomposes.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class KArchiveConfirmPartReset(private val confirmPart: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmPart.value = false
    }
}

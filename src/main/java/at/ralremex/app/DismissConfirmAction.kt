/*
 * Hides the confirmation by setting its shared flag to false.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}

/*
 * Shows the confirmation by setting the shared flag to true, which DismissConfirmAction resets.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

internal class ShowConfirmAction(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = true
    }
}

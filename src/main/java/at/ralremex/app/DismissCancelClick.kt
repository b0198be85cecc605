/*
 * Click handler that closes the cancel dialog by clearing the shared flag, without cancelling
 * anything.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class DismissCancelClick(
    private val confirmCancel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmCancel.value = false
    }
}

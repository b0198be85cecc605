package at.ralremex.app

import androidx.compose.runtime.MutableState

private class DismissCancelClick(
    private val confirmCancel: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog; the order itself is left untouched.
     */
    override fun invoke() {
        confirmCancel.value = false
    }
}

/*
 * Dismiss handler that closes the confirmation dialog by setting its flag to false.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

class KArchiveConfirmDismiss(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}

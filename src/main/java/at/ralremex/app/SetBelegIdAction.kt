/*
 * Copies the captured order's id into the shared belegId state, replacing any earlier value.
 */
package at.ralremex.app

import androidx.compose.runtime.MutableState

internal class SetBelegIdAction(private val order: TOrder, private val belegId: MutableState<String>) :
    () -> Unit {
    override fun invoke() {
        belegId.value = order.id
    }
}

package at.ralremex.app

import androidx.compose.runtime.MutableState

class KontoPickDialogAction(private val order: TOrder,private val creatingState: MutableState<Boolean>,
                                    private val typState: MutableState<String>,private val nameState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Switches the dialog into create mode. A name already entered is never overwritten, e.g.
        // table 7 gives "Tisch 7" only when blank.
        creatingState.value = true
        // A table account gets a default name from the order's table when none was entered
        if (typState.value == "tisch" && nameState.value.isBlank()) {
            nameState.value = "Tisch ${order.table}"
        }
    }
}

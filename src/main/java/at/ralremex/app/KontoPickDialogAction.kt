package at.ralremex.app

import androidx.compose.runtime.MutableState

class KontoPickDialogAction(private val order: TOrder,private val creatingDelegate: MutableState<Boolean>,
                                    private val typDelegate: MutableState<String>,private val nameDelegate: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        // Switches the dialog into create mode. A name already entered is never overwritten, e.g.
        // table 7 gives "Tisch 7" only when blank.
        creatingDelegate.value = true
        // A table account gets a default name from the order's table when none was entered
        if (typDelegate.value == "tisch" && nameDelegate.value.isBlank()) {
            nameDelegate.value = "Tisch ${order.table}"
        }
    }
}

package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Toggle for the deposit switch: updates the deposit flag in the item-form draft. */
class ItemFormDepositToggle(
    private val depositState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The switch's new value is stored as is; the flag is set, not flipped.
     */
    override fun invoke(checked: Boolean) {
        setDeposit(depositState, checked)
    }
}

package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Picks this item as the bonFor target. */
class ItemFormBonForPick(
    private val item: MenuItem,
    private val bonForState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stores the item's id, not its name, as the bonFor value.
        setBonFor(bonForState, item.id)
    }
}

package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Toggle for the isBon switch: updates the isBon flag in the item-form draft. When switched off
 *  it also clears the bonFor selection. */
class ItemFormBonToggle(
    private val isBonState: MutableState<Boolean>,
    private val bonForState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        setIsBon(isBonState, checked)
        // Switching off empties bonFor; switching on keeps any earlier bonFor selection.
        if (!checked) setBonFor(bonForState, "")
    }
}

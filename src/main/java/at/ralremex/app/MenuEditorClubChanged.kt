package at.ralremex.app

import androidx.compose.runtime.MutableState

/** Receipt-header club name: update the draft. */
class MenuEditorClubChanged(
    private val clubState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored untrimmed; trimming happens only when saving.
        setClub(clubState, value)
    }
}

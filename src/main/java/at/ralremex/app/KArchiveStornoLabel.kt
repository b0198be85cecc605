/*
 * Labels a Storno.Group with the count stored in stg under its key, capped at the group's net.
 */
package at.ralremex.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.math.min

class KArchiveStornoLabel(private val stg: SnapshotStateMap<String, Int>) : (Storno.Group) -> CharSequence {
    override fun invoke(it: Storno.Group): CharSequence {
        // A missing key counts as 0, and a stored 5 with net 3 shows "• 3× name".
        return "• ${min(stg[it.key] ?: 0, it.net)}× ${it.name}"
    }
}

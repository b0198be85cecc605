/*
 * Selects an order for the detail view and then sets Kasse.detailId to that order's id.
 */
package at.ralremex.app

import androidx.compose.runtime.snapshots.SnapshotStateMap

class KArchiveSelectOrderAction(
    private val stg: SnapshotStateMap<String, Int>,
    private val order: TOrder
) : () -> Unit {
    override fun invoke() {
        // The stg map is cleared first, so counts entered for a previously selected order do not
        // carry over.
        stg.clear()
        Kasse.detailId = order.id
    }
}

/*
 * Cancels the sale of the given archived order through Kasse, records the outcome in Kasse.err,
 * then reloads the archive for state.kasseName.
 */
package at.ralremex.app

import kotlinx.coroutines.CoroutineScope

class KArchiveCancelSaleCoroutine(
    private val lic: License,
    private val det: TOrder,
    private val state: AppState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val e = Kasse.cancelSale(lic, det.id)
        // A null result means success, so err becomes empty and the detail view is closed;
        // otherwise err holds the returned message.
        Kasse.err = e ?: ""
        if (e == null) Kasse.detailId = null
        Kasse.loadArchive(lic, state.kasseName)
    }
}

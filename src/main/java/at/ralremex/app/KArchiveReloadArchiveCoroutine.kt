/*
 * Coroutine block that reloads the archive through Kasse for state.kasseName when launched in a
 * scope.
 */
package at.ralremex.app

import kotlinx.coroutines.CoroutineScope

class KArchiveReloadArchiveCoroutine(
    private val lic: License,
    private val state: AppState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Kasse.loadArchive(lic, state.kasseName)
    }
}

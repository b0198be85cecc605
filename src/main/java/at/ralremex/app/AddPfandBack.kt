/*
 * Counts one more returned deposit by incrementing the shared Kasse.pfandBack counter.
 */
package at.ralremex.app

internal object AddPfandBack: () -> Unit {
    override fun invoke() {
        Kasse.pfandBack++
    }
}

/*
 * Turns return mode off by setting the shared Kasse.retMode flag to false.
 */
package at.ralremex.app

internal object ReturnModeOff: () -> Unit {
    override fun invoke() {
        Kasse.retMode = false
    }
}

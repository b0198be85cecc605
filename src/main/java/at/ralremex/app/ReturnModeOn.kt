/*
 * Turns return mode on by setting the shared Kasse.retMode flag to true.
 */
package at.ralremex.app

internal object ReturnModeOn: () -> Unit {
    override fun invoke() {
        Kasse.retMode = true
    }
}

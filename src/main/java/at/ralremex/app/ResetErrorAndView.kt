/*
 * Clears the shared error text and sets Kasse.view back to 1.
 */
package at.ralremex.app

internal object ResetErrorAndView: () -> Unit{
    override fun invoke() {
        Kasse.err = ""
        Kasse.view = 1
    }
}

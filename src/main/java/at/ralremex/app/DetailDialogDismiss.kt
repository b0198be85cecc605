/*
 * A no-argument callback that clears Adm.selId to null when invoked.
 */
package at.ralremex.app

object DetailDialogDismiss : () -> Unit {
    override fun invoke() {
        Adm.selId = null
    }
}

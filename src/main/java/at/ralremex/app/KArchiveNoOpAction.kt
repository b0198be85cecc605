package at.ralremex.app

/**
 * Shared stateless action that does nothing when invoked.
 */
object KArchiveNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

package at.ralremex.app

/**
 * Shared stateless action that does nothing when invoked.
 */
private object KArchiveNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

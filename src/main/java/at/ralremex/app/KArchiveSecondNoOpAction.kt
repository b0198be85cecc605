package at.ralremex.app

/**
 * A second shared stateless action that also does nothing.
 */
private object KArchiveSecondNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

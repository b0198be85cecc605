package at.ralremex.app

/**
 * A second shared stateless action that also does nothing.
 */
object KArchiveSecondNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

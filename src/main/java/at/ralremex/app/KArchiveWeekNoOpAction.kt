package at.ralremex.app

/**
 * Action that does nothing when invoked and returns Unit.
 */
object KArchiveWeekNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

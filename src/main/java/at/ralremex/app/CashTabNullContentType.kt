package at.ralremex.app

/** Content type for the cash rows: none. */
object CashTabNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every row, so all cash rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}

package at.ralremex.app

/**
 * Default key of the day list items: always null.
 */
internal object DayTabNullKey : (Any?) -> Any? {
    /**
     * Ignores the item; every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

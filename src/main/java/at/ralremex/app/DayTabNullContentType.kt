package at.ralremex.app

/**
 * Default content type of the day list items: always null.
 */
internal object DayTabNullContentType : (Any?) -> Any? {
    /**
     * Ignores the item; every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

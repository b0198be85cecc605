package at.ralremex.app

// Default per-item lambda for a second lazy list: yields null for every item.
object SonderOrderNullContentType : (Any?) -> Any? {
    /**
     * Gives the same null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Any? = null
}

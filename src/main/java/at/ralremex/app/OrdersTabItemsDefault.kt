package at.ralremex.app

object OrdersTabItemsDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

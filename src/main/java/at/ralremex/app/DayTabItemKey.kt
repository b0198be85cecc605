package at.ralremex.app

/**
 * Maps an index of the day list to the key of the item at that index.
 */
internal class DayTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items; otherwise List access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return this.key.invoke(items[index])
    }
}

package at.ralremex.app

/**
 * Maps an index of the day list to the content type of the item at that index.
 */
internal class DayTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items; otherwise List access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

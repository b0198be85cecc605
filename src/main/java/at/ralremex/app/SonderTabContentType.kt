package at.ralremex.app

/**
 * Looks up the item at an index and returns its content type; an out-of-range index throws.
 */
class SonderTabContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

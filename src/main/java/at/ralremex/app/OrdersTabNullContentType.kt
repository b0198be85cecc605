/*
 * Ignores its argument and returns null for every item.
 */
package at.ralremex.app

object OrdersTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Key selector that returns an order's id, so that list entries are keyed by order.
 */
package at.ralremex.app

object KArchiveOrderIdSelector : (TOrder) -> Any {
    override fun invoke(it: TOrder): Any {
        return it.id
    }
}

/*
 * Returns an order's id, so orders are keyed by their id string.
 */
package at.ralremex.app

internal object OrdersTabIdSelector : (TOrder) -> String {
    override fun invoke(it: TOrder): String {
        return it.id
    }
}

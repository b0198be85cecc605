/*
 * Marks the order as selected by storing its id in Adm.selId.
 */
package at.ralremex.app

internal class SelectOrderAction(private val order: TOrder) : () -> Unit {
    override fun invoke() {
        Adm.selId = order.id
    }
}

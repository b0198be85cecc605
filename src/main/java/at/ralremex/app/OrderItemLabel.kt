/*
 * Labels an item as quantity, a multiplication sign and name, such as "2× Tea".
 */
package at.ralremex.app

internal object OrderItemLabel : (TItem) -> CharSequence {
    override fun invoke(it: TItem): CharSequence {
        return "${it.qty}× ${it.name}"
    }
}

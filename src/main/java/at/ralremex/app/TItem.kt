/*
 * Holds one order line with its price, quantity and the flags that decide whether it still needs
 * printing.
 */
package at.ralremex.app

data class TItem(
    val idx: Int, val menuItemId: String, val name: String, val price: Double,
    val qty: Int, val note: String, val printed: Boolean, val storno: Boolean, val dep: Boolean,
    val sonder: Boolean = false,
    val bon: Boolean = false,
    val bonItemId: String = "",
) {
    /**
     * True only when the item is unprinted, qty is at least 1, and it is neither storno nor dep.
     */
    val printable: Boolean get() = !printed && qty > 0 && !storno && !dep
}

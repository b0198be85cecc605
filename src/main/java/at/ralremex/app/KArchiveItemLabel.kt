/*
 * Formats an item as its quantity, a multiplication sign and its name, for example "2× Soup".
 */
package at.ralremex.app

object KArchiveItemLabel : (TItem) -> CharSequence {
    override fun invoke(it: TItem): CharSequence {
        return "${it.qty}× ${it.name}"
    }
}

/*
 * A callback that starts printing the held order's receipt in the given scope and returns without
 * waiting.
 */
package at.ralremex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DetailDialogPrint(private val scope: CoroutineScope, private val order: TOrder) : () -> Unit {
    override fun invoke() {
        scope.launch {
            printOrderReceipt(order)
        }
    }
}

/*
 * Click handler that opens pickDate at Adm.to, stores the chosen date back into Adm.to and then
 * reloads through Adm.load.
 */
package at.ralremex.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date

class PickToDate(
    private val scope: CoroutineScope,
    private val license: License,
    private val ctx: Context,
    private val pickDate: (Context, Date, (Date) -> Unit) -> Unit
) : () -> Unit {
    override fun invoke() {
        pickDate(ctx, Adm.to) { d ->
            Adm.to = d
            // The reload starts only after a date has been picked.
            scope.launch { Adm.load(license) }
        }
    }
}

/*
 * Saves an entered value, or null, as the row's start amount by calling Adm.cashSet in a
 * coroutine.
 */
package at.ralremex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CashTabStartSetter(
    private val scope: CoroutineScope,
    private val license: License,
    private val row: CashRow,
) : (Double?) -> Unit {
    override fun invoke(v: Double?) {
        // A null result from cashSet sets Adm.err to an empty string.
        scope.launch { Adm.err = Adm.cashSet(license, row.name, "start", v) ?: "" }
    }
}

/*
 * Holds observable split state for one order, read and filled by Spl.
 */
package at.ralremex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Ticket-Splitting. pay-Phase persistiert in order.splits. */
class SplitState(val oid: String) {
    val fam = mutableStateListOf(SFam("Familie A"), SFam("Familie B"))
    var active by mutableStateOf(0)
    /**
     * Key is item index, colon, group index; a missing key means zero.
     */
    val assign = mutableStateMapOf<String, Int>() // "i:k" -> qty
    var phase by mutableStateOf("assign") // assign | pay
    var payIdx by mutableStateOf<Int?>(null)
    var busy by mutableStateOf(false)
    var err by mutableStateOf("")
    fun a(i: Int, k: Int) = assign["$i:$k"] ?: 0
    /**
     * Sums over current groups only, so keys with a group index beyond fam.size are not counted.
     */
    fun assigned(i: Int) = (0 until fam.size).sumOf { a(i, it) }
}

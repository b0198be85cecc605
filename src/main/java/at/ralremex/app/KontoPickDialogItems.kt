/*
 * Renders each account of the given list as a clickable card in a lazy column. Tapping a card
 * launches attachToAccount in the supplied scope, passing along this order, the license and the
 * shared error, warning and busy states. Cards ignore taps while busyState is true. Each card
 * shows the account name, a kind label and, when set, a limit.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KontoPickDialogItems(private val list: List<TAccount>,private val busyState: MutableState<Boolean>,
                                   private val scope: CoroutineScope,private val license: License,
                                   private val order: TOrder,private val onDone: () -> Unit,
                                   private val errState: MutableState<String>,
                                   private val warnState: MutableState<TAccount?>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by account id, so each card stays tied to its account when the list
        // changes; duplicate ids make the lazy list throw.
        lazyColumn.items(list.size, key = { i -> list[i].id }) { i ->
            val a = list[i]
            Card(modifier = Modifier.fillMaxWidth().clickable(enabled = !busyState.value) {
                scope.launch {
                    attachToAccount(license = license, order = order, account = a, errState = errState,
                        warnState = warnState, onDone = onDone, busyState = busyState)
                }
            }) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column the remaining width, keeping the arrow at
                    // the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(a.name, fontWeight = FontWeight.Bold)
                        // Any type other than "tisch" is labeled Organisation, including empty or
                        // unknown values.
                        val art = if (a.type == "tisch") "Tisch" else "Organisation"
                        // A limit of zero or less means no limit: 0.0 shows only the kind, while
                        // 50.0 appends " · Limit " plus euro(50.0).
                        val lim = if (a.limit > 0.0) " · Limit ${euro(a.limit)}" else ""
                        Text(art + lim, color = Color.Gray, fontSize = 12.sp)
                    }
                    Text("›", fontSize = 20.sp)
                }
            }
        }
    }
}

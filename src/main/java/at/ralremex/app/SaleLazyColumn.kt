/*
 * Fills a lazy list with one row per cart line, followed by optional deposit and deposit-return
 * footers. Each row's buttons get RevertLine and DeleteLine handlers built for that line. Footer
 * amounts come from the Totals passed in, while the cart and return count are read from shared
 * Kasse state.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SaleLazyColumn(private val totals: Kasse.Totals): (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.apply {
            // The placeholder shows only when there are no cart lines and no returned deposits, so
            // a sale that only returns deposits still shows its footer.
            if (Kasse.cart.isEmpty() && Kasse.pfandBack == 0) item { Text("Tippe Produkte an …", color = Color.Gray) }
            // Copies the cart into a list so that count, key and item lookups by index all see the
            // same order.
            val lines = Kasse.cart.toList()
            items(
                count = lines.size,
                key = { KLineKey(lines[it]) }
            ) {
                val l = lines[it]
                // Return lines are shown in RED. Other lines keep the default color.
                val col = if (l.ret) RED else Color.Unspecified
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text((if (l.ret) "↩ Rücknahme: " else "") + l.name, color = col, fontSize = 14.sp)
                        Text(euro(l.price), color = Color.Gray, fontSize = 11.sp)
                    }
                    TextButton(RevertLine(l)) { Text("−") }
                    Text(l.qty.toString(), fontWeight = FontWeight.Bold)
                    TextButton(DeleteLine(l)) { Text("×") }
                }
            }
            // The deposit footer appears only when totals counts at least one deposit item.
            if (totals.depCount > 0) item { DepsLine(totals) }
            // This check reads Kasse.pfandBack, not totals; for example, pfandBack 2 shows "×2"
            // and subtracts totals.back.
            if (Kasse.pfandBack > 0) item { PfandLine(totals) }
        }
    }
}

/** Fußzeile „Pfand ×n“: Pfand für die verkauften Pfand-Artikel. */
@Composable
internal fun DepsLine(totals: Kasse.Totals) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Pfand ×${totals.depCount}", Modifier.weight(1f), fontSize = 14.sp)
        Text(euro(totals.charge), fontWeight = FontWeight.Bold)
    }
}

/** Fußzeile „♻ Pfand zurück ×n“: zurückgenommenes Pfand, wird abgezogen. */
@Composable
internal fun PfandLine(totals: Kasse.Totals) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("♻ Pfand zurück ×${Kasse.pfandBack}", Modifier.weight(1f), color = RED, fontSize = 14.sp)
        // The minus sign is added here, so totals.back is shown as a deduction.
        Text("−" + euro(totals.back), color = RED, fontWeight = FontWeight.Bold)
    }
}

/*
 * Draws one order as a card row: a weighted left column with a title, optional badges, origin with
 * date and time, and an item summary, and a right column with the total, the tip and the
 * special-voucher amount. The order and the amount `sb` are fixed at construction, and each
 * invocation redraws from them.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content for a single order in the orders tab.
internal class OrdersTabCardContent(
    private val order: TOrder,
    private val sb: Double,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Cash orders are titled by waiter, all others by table number.
                Text(if (order.cash) order.waiter else "Tisch ${order.table}",
                    fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Badges line
                val badges = mutableListOf<String>()
                if (order.cancelled) badges += Adm.cancelText(order)
                // Only a positive `sb` adds this badge; the same check gates the amount at the
                // bottom of the right column.
                if (sb > 0) badges += "🎫 Sonderbon"
                if (order.nsplit > 0) badges += "✂ geteilt (${order.nsplit})"
                if (order.accId.isNotEmpty())
                    // The label is "Sammelrechnung" only when `pay` equals "konto"; any other
                    // value shows "Konto".
                    badges += "📒 ${if (order.pay == "konto") "Sammelrechnung" else "Konto"} · ${order.accName}"
                // Only items that are both `storno` and not `dep` count as a partial cancellation.
                if (order.items.any { it.storno && !it.dep }) badges += "↩ Teilstorno"
                // Two badges render as "A  ·  B"; with no badges no line is drawn.
                if (badges.isNotEmpty()) Text(badges.joinToString("  ·  "), color = ORANGE, fontSize = 12.sp)
                // The guest flag wins over cash, so a guest cash order shows the self-order label.
                Text("${if (order.guest) "Gast (Selbstbestellung)" else if (order.cash) "Kasse" else order.waiter}" +
                        " · ${admD(order.ts)} ${admT(order.ts)}", color = Color.Gray, fontSize = 12.sp)
                Text(order.items.joinToString(", ") { OrderItemLabel(it) },
                    color = Color.Gray, fontSize = 12.sp, maxLines = 2)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The total turns red for cancelled orders.
                Text(euro(order.total), color = if (order.cancelled) RED else ABLUE, fontWeight = FontWeight.Bold)
                if (order.tip > 0) Text("+ ${euro(order.tip)} 🤝", color = Color.Gray, fontSize = 11.sp)
                if (sb > 0) Text("🎫 ${euro(sb)}", color = APURPLE, fontSize = 11.sp)
            }
        }
    }
}

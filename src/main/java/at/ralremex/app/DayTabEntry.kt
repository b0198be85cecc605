/*
 * Draws one summary row for a day. The left column shows the date, using the pattern of the
 * formatter passed in, and the order count below it. The right column shows the euro total and,
 * for paid days, the tip.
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
import java.text.SimpleDateFormat

@Composable
fun ColumnScope.DayTabEntry(wd: SimpleDateFormat, d: DayTabDay, paid: Boolean) {
    Row(Modifier.padding(10.dp), Arrangement.Start, Alignment.Top) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(wd.format(d.date), fontWeight = FontWeight.Bold)
            Text(
                "${d.count} Bestellung${if (d.count == 1) "" else "en"}",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(euro(d.total), color = ABLUE, fontWeight = FontWeight.Bold)
            // The tip line appears only for paid rows with a tip above zero, so a zero tip hides
            // it.
            if (paid && d.tip > 0.0) {
                Text(
                    "+ ${euro(d.tip)} Trinkgeld",
                    fontSize = 11.sp,
                    color = Color.Gray
                )
            }
        }
    }
}

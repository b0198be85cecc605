/*
 * Draws one labelled vertical bar per day, with the bar heights scaled against a shared maximum so
 * the days can be compared side by side.
 */
package at.ralremex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Days are drawn left to right in list order, and maxTotal is the total that maps to the full 110
 * dp bar height.
 */
internal class DayBars(
    private val days: List<DayTabDay>,
    private val maxTotal: Double,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Bottom alignment puts every bar on a common baseline, so taller bars rise above shorter
        // ones.
        Row(
            modifier = Modifier.padding(10.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            for (day in days) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Math.round rounds to whole euros, half up, so 12.5 shows as €13.
                    Text("€${Math.round(day.total)}", fontSize = 10.sp)
                    // Height is total / maxTotal × 110, rounded, with a 4 dp floor: 30 of 120
                    // gives 27.5, so 28 dp, while 1 of 120 gives 1, so 4 dp.
                    Box(
                        modifier = Modifier
                            .width(26.dp)
                            .height(maxOf(4, Math.round(day.total / maxTotal * 110).toInt()).dp)
                            .background(ABLUE),
                    )
                    // Shows day and month only, such as 05.03.
                    Text(
                        SimpleDateFormat("dd.MM.", Locale.GERMANY).format(day.date),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

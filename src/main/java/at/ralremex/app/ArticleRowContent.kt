/*
 * Renders one numbered article row, with the name and the count plus a status word (chosen by
 * paid) stacked on the left and the euro-formatted revenue on the right.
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

@Composable
internal fun ColumnScope.ArticleRowContent(row: SoldRow, i: Int, paid: Boolean) {
	Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
		// Weight 1f gives this column all the leftover width, which keeps the revenue text at the
		// right edge.
		Column(Modifier.weight(1f)) {
			// i is zero-based, so i = 0 shows as "1.".
			Text("${i + 1}. ${row.name}", fontWeight = FontWeight.Bold)
			Text("${row.count}× ${if (paid) "verkauft" else "storniert"}", color = Color.Gray, fontSize = 12.sp)
		}
		Text(euro(row.revenue), fontWeight = FontWeight.Bold)
	}
}

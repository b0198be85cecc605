/*
 * Draws the body of the totals card as a padded column. A bold header shows how many of the
 * result's rows were counted. Below it, TRow lines show the start change, cash turnover, target
 * and counted amounts, and the difference. The counted amount and the difference show a dash when
 * no row has been counted.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the totals card; counted and difference only cover rows that were entered. */
internal class CashTabTotalsContent(
    private val totals: CashTotals,
    private val result: CashResult,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val c = totals
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row {
                Text("Gesamt", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // The count comes from totals, but the divisor is every row in result, so 3
                // counted out of 5 rows reads "3 von 5 gezählt".
                Text("${c.nCounted} von ${result.rows.size} gezählt")
            }
            TRow("Wechselgeld zu Beginn", euro(c.start))
            TRow("Barumsatz", euro(c.bar))
            TRow("Soll in den Kassen", euro(c.soll))
            TRow(
                "Gezählt (nur eingetragene)",
                if (c.nCounted > 0) euro(c.counted) else "–",
            )
            // With no counted rows a dash is shown instead of sgn's text, so a zero difference is
            // not read as a balanced till.
            TRow(
                "Differenz (nur eingetragene)",
                if (c.nCounted > 0) sgn(c.diff) else "–",
            )
        }
    }
}

/** Eine Zeile der Gesamt-Karte: Bezeichnung grau links, Wert fett rechts. */
@Composable
fun TRow(label: String, value: String) {
    Row { Text(label, modifier = Modifier.weight(1f), color = Color.Gray); Text(value, fontWeight = FontWeight.Bold) }
}

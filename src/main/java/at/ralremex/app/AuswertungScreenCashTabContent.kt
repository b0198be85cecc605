/*
 * Shows the Musigkassa panel of the cash tab: a header with the account, a note naming the cash
 * total `totals.bar` and the period label, a send button and a status line. The button hands
 * `scope` and `license` to `Adm.sendToMusigkassa`. The button's state, its label and the status
 * line are all read from the shared `Adm` fields `mkBusy`, `mkMsg` and `mkOk`, so they follow
 * whatever that call sets.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Tab widget: Cash tab content of the Auswertung screen.
 */
internal class AuswertungScreenCashTabContent(
    private val totals: CashTotals,
    private val scope: CoroutineScope,
    private val license: License
) {
    /**
     * Composes the Cash tab content of the Auswertung screen.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row {
                Text(
                    "Musigkassa",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                // An empty `Adm.mkKonto` is shown as a dash, so the header never ends in a bare
                // "Konto: ".
                Text(
                    "Konto: ${Adm.mkKonto.ifEmpty { "–" }}",
                    fontSize = 12.sp
                )
            }
            Text(
                "Sendet den Barumsatz ${euro(totals.bar)} (${Adm.label()}) als " +
                        "Einnahme an die Musigkassa. Nochmaliges Senden desselben " +
                        "Zeitraums aktualisiert die Buchung.",
                color = Color.Gray,
                fontSize = 12.sp
            )
            // Enabled only for a positive cash total while no send is running. A total of 0.0 or
            // below keeps it off, and so does `Adm.mkBusy` being true, which blocks a second send.
            Button(
                onClick = {
                    Adm.sendToMusigkassa(scope, license)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = totals.bar > 0.0
                        && !Adm.mkBusy
            ) {
                Text(
                    when {
                        // The label reads "Sende…" for as long as `Adm.mkBusy` holds.
                        Adm.mkBusy ->
                            "Sende…"

                        else ->
                            "An Musigkassa senden"
                    }
                )
            }
            // The status line is hidden while `mkMsg` is empty. It is green when `mkOk` is true
            // and red otherwise.
            if (Adm.mkMsg.isNotEmpty()) {
                Text(
                    Adm.mkMsg,
                    color = if (Adm.mkOk) GREEN else RED
                )
            }
        }
    }
}

/*
 * Renders a settled account's card inside a Compose column: a name row with the settled amount in
 * green, a gray line saying how and when it was settled, an optional note, and an action row.
 * invoke extends ColumnScope, so it can only be called from inside a Column. The reopen button
 * runs Term.reopen on the supplied scope and writes its result to Term.accErr.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content for a settled account: name, amount, settlement details and actions. */
class AccountItemContent(
    private val account: TAccount,
    private val license: License,
    private val scope: CoroutineScope,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun ColumnScope.invoke() {
        val a = account
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) lets the name take all free width, pushing the amount to the row's
                // right edge.
                Text(a.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)

                Text(euro(a.settledAmount), color = GREEN, fontWeight = FontWeight.Bold)
            }

            // Only the exact value "bar" counts as cash, for example with settledBy "X" giving
            // "bar (X)"; any other value, including empty, shows "Überweisung".
            val methodLabel =
                when (a.settledMethod) {
                    "bar" ->
                        "bar" + if (a.settledBy.isNotEmpty()) {
                            " (${a.settledBy})"
                        } else {
                            ""
                        }
                    else -> "Überweisung"
                }
            // A null settledAt adds nothing; otherwise the year is omitted, giving for example " ·
            // 05.03. 14:30".
            val details =
                a.settledAt?.let {
                    " · ${SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(it)}"
                } ?: ""
            Text(methodLabel + details, color = Color.Gray)

            if (a.settledNote.isNotEmpty()) {
                Text(a.settledNote, fontSize = 13.sp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reopen the account; a returned error message is shown, otherwise the error is cleared.
                TextButton(
                    onClick = { scope.launch { Term.reopen(license, account).let { Term.accErr = it ?: "" } } },
                    content = { Text("Wieder öffnen") },
                )
                // The export row reads the shared Term.accOrders rather than orders held by this
                // card.
                KontoExportRow(license.name, account, Term.accOrders)
            }
        }
    }
}

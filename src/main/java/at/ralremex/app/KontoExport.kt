/*
 * Builds the account-settlement section of a lazy list together with per-account export buttons.
 * kontenItems adds one keyed item that loads the bookings for the license PIN and filters
 * Adm.accounts by a search text. It offers a combined CSV/PDF export of the shown accounts and a
 * card per account, each with its own KontoExportRow. Every export is held as a pending triple of
 * file name, bytes and MIME type. While that triple is non-null an ExportDialog is shown, and
 * dismissing it resets the state to null.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.comparisons.compareBy

/** Export-Knöpfe (CSV/PDF) für ein einzelnes Konto. */
@Composable
fun KontoExportRow(lic: String, a: TAccount, orders: List<TOrder>) {
    // Pending export for this one account; null means no dialog is open.
    var file by remember { mutableStateOf<Triple<String, ByteArray, String>?>(null) }
    file?.let { (n, b, m) -> ExportDialog(n, b, m) { file = null } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The CSV bytes are built synchronously inside the click handler, before the dialog state
        // changes.
        OutlinedButton(onClick = {
            file = Triple(KontoExp.fileName(a, "csv"), KontoExp.csv(lic, a, orders), "text/csv")
        }) { Text("⬇ CSV") }
        OutlinedButton(onClick = {
            file = Triple(KontoExp.fileName(a, "pdf"), KontoExp.pdf(lic, a, orders), "application/pdf")
        }) { Text("📄 PDF") }
    }
}

/** Konten-Bereich: alle Konten gemeinsam exportieren (eine Datei)
 *  ODER die Übersichtliste zeigen und je Konto einzeln exportieren. */
fun LazyListScope.kontenItems(lic: License) {
    // The fixed key keeps the remembered state of this item stable when other list items change.
    item(key = "konten-sec") {
        // A snapshot state list, so the cards and totals recompose when the bookings are replaced.
        val orders = remember { mutableStateListOf<TOrder>() }
        var loaded by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf("") }
        var file by remember { mutableStateOf<Triple<String, ByteArray, String>?>(null) }
        // Lädt die Buchungen und lädt erneut, sobald sich die Anzahl der Konten ändert.
        LaunchedEffect(Adm.accounts.size) {
            try {
                // If loading or parsing throws, orders keeps its previous contents and only the
                // error text is set.
                val l = Api.loadAccountOrders(lic.pin).map { parseOrder(it) }
                // The list is cleared and refilled rather than reassigned, because the remembered
                // list instance is what the UI reads.
                orders.clear(); orders.addAll(l)
                err = ""
                // Only a load that went through enables the export buttons.
                loaded = true
            } catch (_: Exception) { err = "Buchungen konnten nicht geladen werden (Verbindung?)." }
        }
        file?.let { (n, b, m) -> ExportDialog(n, b, m) { file = null } }
        // Freitext-Suche über die Konten; gefiltert wird nur die Anzeige + der Export.
        var kq by remember { mutableStateOf("") }
        // A blank query shows every account; otherwise the trimmed query is matched
        // case-insensitively, so " bar " matches "Bar Nord". Only accounts that pass the filter go
        // into the combined export.
        val accts = Adm.accounts.toList()
            .filter { kq.isBlank() || it.name.contains(kq.trim(), ignoreCase = true) }
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE0F2F1)),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("📒 Konten (Abrechnung)", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                if (err.isNotEmpty()) Text(err, color = RED, fontSize = 13.sp)
                OutlinedTextField(
                    kq, { kq = it }, label = { Text("Konto suchen …") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
                if (accts.isEmpty()) {
                    // Before the first load attempt finishes, this shows a loading hint instead of
                    // the empty message.
                    Text(if (loaded) "Noch keine Konten angelegt." else "Lädt …", color = Color.Gray)
                } else {
                    // Gesamtliste aller angezeigten Konten
                    val tn = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled until the first load attempt has finished, so the export never
                        // reads a list that has not been filled yet.
                        OutlinedButton(enabled = loaded, onClick = {
                            file = Triple("Konten_$tn.csv", KontoExp.csvAll(lic.name, accts, orders), "text/csv")
                        }) { Text("Gesamtliste CSV") }
                        OutlinedButton(enabled = loaded, onClick = {
                            file = Triple("Konten_$tn.pdf", KontoExp.pdfAll(lic.name, accts, orders), "application/pdf")
                        }) { Text("Gesamtliste PDF") }
                    }
                    // Übersicht + je Konto einzeln exportieren
                    accts.sortedWith(compareBy({ !it.open }, { it.name.lowercase() })).forEach { a ->
                        val os = KontoExp.ordersOf(a, orders)
                        // For a settled account with a positive settledAmount, that amount is
                        // shown. Otherwise the bookings are summed. A settled account with
                        // settledAmount 0 therefore falls back to the sum, and an open account
                        // always shows the sum.
                        val soll = if (!a.open && a.settledAmount > 0) a.settledAmount else KontoExp.sum(os)
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(a.name, fontWeight = FontWeight.Bold)
                                        Text(
                                            "${KontoExp.typeText(a)} · ${os.size} Buchung(en) · ${if (a.open) "offen" else "abgerechnet"}",
                                            color = Color.Gray, fontSize = 12.sp,
                                        )
                                    }
                                    // Orange marks an open account and green a settled one,
                                    // matching the status text.
                                    Text(euro(soll), fontWeight = FontWeight.Bold,
                                        color = if (a.open) ORANGE else GREEN)
                                }
                                // Receives the license name and the full bookings list, not the
                                // filtered os.
                                if (loaded) KontoExportRow(lic.name, a, orders)
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds a form for recording a Sonderbon: a group, a free-text note, and counts with unit prices
 * for food and drink vouchers, with a live total. Saving calls Sb.save in a coroutine. The screen
 * shows Sb.err, Sb.msg and Sb.saved as they stand at each composition. A PDF export sets
 * exportFile, which keeps ExportDialog on screen until its dismiss callback clears the field
 * again.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun SonderbonView(lic: License) {
    val scope = rememberCoroutineScope()
    var group by remember { mutableStateOf("") }
    var free by remember { mutableStateOf("") }
    var fc by remember { mutableStateOf("") };var fp by remember { mutableStateOf("") }
    var dc by remember { mutableStateOf("") };var dp by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds the file name, the bytes and the MIME type of a pending export; while it is non-null
    // the dialog is shown.
    var exportFile by remember { mutableStateOf<Triple<String, ByteArray, String>?>(null) }

    /** PDF des Sonderbons samt Dateiname zum Export bereitstellen. */
    fun pdfOf(x: SBon) {
        // Each run of characters outside A–Z, a–z and 0–9 becomes one underscore, so group "Team 3
        // / Süd" gives "Sonderbons_Team_3_S_d.pdf".
        val f = "Sonderbons_${x.group.replace(Regex("[^A-Za-z0-9]+"), "_")}.pdf"
        exportFile = Triple(f, Sb.pdf(x), "application/pdf")
    }

    // The dismiss callback resets exportFile to null, which removes the dialog on the next
    // composition.
    exportFile?.let { (n, b, m) -> ExportDialog(n, b, m) { exportFile = null } }

    // With the key Unit this block runs only when the screen first enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { Sb.msg = ""; Sb.err = ""; Sb.list(lic) }
    // Blank, non-numeric, zero or negative counts all become 0, so later checks only need to test
    // for positivity.
    val fcN = fc.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0
    // A comma is accepted as the decimal separator: "2,5" parses as 2.5, while "abc" or "-1" gives
    // 0.0.
    val fpN = fp.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 } ?: 0.0
    val dcN = dc.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0
    val dpN = dp.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 } ?: 0.0
    // The sum before r2 is counts times prices: 3 food at 4.5 plus 2 drinks at 2.8 gives 13.5 +
    // 5.6 = 19.1.
    val total = r2(fcN * fpN + dcN * dpN)
    // A kind with a count needs a positive price. So fc "2" with fp left empty gives fcN 2 and fpN
    // 0.0, and saving stays disabled.
    val canSave = group.isNotBlank() && fcN + dcN > 0 && (fcN == 0 || fpN > 0) && (dcN == 0 || dpN > 0)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (Sb.err.isNotEmpty()) { Text(Sb.err, color = RED) }
        if (Sb.msg.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Sb.msg, color = GREEN, modifier = Modifier.weight(1f))
                // The PDF button appears beside the message only while Sb.last is non-null.
                Sb.last?.let { l -> OutlinedButton(onClick = { pdfOf(l) }) { Text("Als PDF speichern") } }
            }
        }

        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Neuer Sonderbon", fontWeight = FontWeight.Bold, fontSize = 17.sp)
            OutlinedTextField(group, { group = it }, label = { Text("Gruppe") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(free, { free = it }, label = { Text("Frei (z.\u202fB. Pommes, Misosuppe …)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(fc, { fc = it }, label = { Text("Essen-Bons (Anz.)") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(fp, { fp = it }, label = { Text("Preis € (je)") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(dc, { dc = it }, label = { Text("Getränke-Bons (Anz.)") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(dp, { dp = it }, label = { Text("Preis € (je)") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
            Row {
                Text("Gesamt", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(euro(total), fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
            // The button is disabled while busy is true, so a second tap cannot start another save
            // before the first returns.
            Button(onClick = {
                scope.launch {
                    busy = true
                    // A non-null result from Sb.save is stored as the error text; a null result
                    // leaves Sb.err as it was.
                    Sb.save(lic, group.trim(), free.trim(), fcN, fpN, dcN, dpN, total)?.let { Sb.err = it }
                    busy = false
                    // The inputs are cleared only when Sb.err is empty after the call, so a failed
                    // entry stays editable.
                    if (Sb.err.isEmpty()) { group = ""; free = ""; fc = ""; fp = ""; dc = ""; dp = "" }
                }
            }, enabled = canSave && !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Speichern …" else "Speichern") }
            Text("Speichern erfasst den Sonderbon für die Auswertung. Danach kannst du die Bons (1× Essen bzw. 1× Getränk je Bon, nummeriert) als A4-Bogen speichern oder drucken, zuschneiden und die Gesamtrechnung dazu ausdrucken.", fontSize = 12.sp, color = Color.Gray)
        } }

        Text("Zuletzt erfasst", fontWeight = FontWeight.Bold)
        if (Sb.saved.isEmpty()) Text("Noch keine Sonderbons erfasst", color = Color.Gray)
        // Iterates a copy made by toList, so changes to Sb.saved during this loop do not affect
        // it.
        for (s in Sb.saved.toList()) {
            // Only kinds with a positive count are listed, for example "2× Essen à …" with no
            // drink part.
            val parts = buildList { if (s.fc > 0) add("${s.fc}× Essen à ${euro(s.fp)}"); if (s.dc > 0) add("${s.dc}× Getränk à ${euro(s.dp)}") }
            Card(Modifier.fillMaxWidth()) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The note is appended after a separator only when the saved free text is
                // non-empty.
                Column(Modifier.weight(1f)) { Text(s.group, fontWeight = FontWeight.Bold); Text((admD(s.ts) + " " + admT(s.ts)) + " · " + parts.joinToString(" + ") + (if (s.free.isNotEmpty()) " · " + s.free else ""), fontSize = 12.sp, color = Color.Gray) }
                Text(euro(s.total), fontWeight = FontWeight.Bold)
                // Each saved entry goes through the same pdfOf path as the latest one, named after
                // its own group.
                OutlinedButton(onClick = { pdfOf(s) }, modifier = Modifier.padding(start = 6.dp)) { Text("PDF") }
            } }
        }
    }
}

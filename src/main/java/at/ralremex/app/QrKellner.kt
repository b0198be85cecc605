/*
 * Renders the self-ordering admin screen and the dialog that shows a string as a QR code. Shared
 * data such as the pause flag, the guest and kitchen keys, the waiter list and the err and msg
 * strings are read from SelfOrderManager, which is loaded once when the screen first appears.
 * Local remembered states decide which dialog is open: a QR popup, an export dialog or a delete
 * confirmation. The suspend calls return an error text or null, and null is stored as "" so that
 * any earlier error is cleared.
 */
package at.ralremex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val WEB_BASE = "https://app.example"

/** QR-Anzeige als Popup. */
@Composable
fun QrDialog(title: String, text: String, sub: String, showUrl: Boolean, onClose: () -> Unit) {
    // Both the outside tap and the close button call onClose, so the caller must reset whatever
    // state opened the dialog. Otherwise the dialog is drawn again on the next recomposition.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Schließen") } },
        title = { Text(title) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The QR bitmap is built from text on every recomposition of the dialog content
                // and shown at a fixed 260dp.
                Image(Beleg.qr(text).asImageBitmap(), contentDescription = "QR-Code",
                    modifier = Modifier.size(260.dp))
                // An empty sub hides the subtitle line entirely, and the table dialogs always pass
                // "".
                if (sub.isNotEmpty()) Text(sub, fontSize = 13.sp, color = Color.Gray)
                if (showUrl) Text(text, fontSize = 11.sp)
            }
        },
    )
}

/**
 * Clamps first, then writes the same value to both places, so the UI and AppState never disagree.
 * For example, pressing minus at 1 gives 0, which becomes 1, and pressing plus at 999 stays at
 * 999.
 */
private fun setCount(state: AppState, count: MutableState<Int>, v: Int) {
    count.value = v.coerceIn(1, 999)
    state.tableCount = count.value
}

/**
 * Holds four independent pieces of dialog or input state alongside the table count. The top-level
 * Column and the delete dialog after it are siblings, so the dialog overlays the scrolling
 * content.
 */
@Composable
fun QrKellnerView(lic: License, state: AppState) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Seeded from AppState only on first composition. Later changes must go through setCount to
    // keep the persisted count in step.
    val count = remember { mutableStateOf(state.tableCount) }
    // Holds the title, the text to encode and the subtitle, and null means no QR dialog is shown.
    val view = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    // Used only in the more-than-40-tables mode and holds digits only.
    val one = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    // The waiter awaiting delete confirmation, where a non-null value opens the dialog at the
    // bottom of this function.
    val delW = remember { mutableStateOf<WaiterRec?>(null) }
    // Holds the file name, the bytes and the MIME type handed to ExportDialog.
    val exportFile = remember { mutableStateOf<Triple<String, ByteArray, String>?>(null) }

    // Keyed on Unit, so it runs once per entry into composition and does not rerun if lic changes.
    // The old success message is cleared before loading.
    LaunchedEffect(Unit) {
        SelfOrderManager.msg = ""
        SelfOrderManager.load(lic)
    }

    exportFile.value?.let { (n, b, m) ->
        ExportDialog(n, b, m) { exportFile.value = null }
    }

    view.value?.let { (t, u, s) ->
        QrDialog(t, u, s, t == "Küchen-Link") { view.value = null }
    }

    // When no guest key is stored, every table button and the PDF button are disabled.
    val noKey = SelfOrderManager.guestKey.isEmpty()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        // Both banners can appear at once, because errors and success messages are stored
        // separately.
        if (SelfOrderManager.err.isNotEmpty()) Text(SelfOrderManager.err, color = RED)
        if (SelfOrderManager.msg.isNotEmpty()) Text(SelfOrderManager.msg, color = GREEN, fontWeight = FontWeight.Bold)

        // ---- Selbstbestellung ----
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Selbstbestellung durch Gäste", fontWeight = FontWeight.Bold)
                    val s = if (SelfOrderManager.paused) "Pausiert – Gäste können per QR-Code nichts bestellen." else "Aktiv"
                    Text(s, fontSize = 12.sp, color = Color.Gray)
                }
                // Sends the inverse of the current flag. A null result clears err, and any text
                // result replaces it.
                Button({ scope.launch { SelfOrderManager.err = SelfOrderManager.setPause(lic, !SelfOrderManager.paused) ?: "" } }) {
                    Text(if (SelfOrderManager.paused) "Aktivieren" else "Pausieren")
                }
            }
        }

        // ---- Tischauswahl + QR ----
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Gäste-QR für Tische", fontWeight = FontWeight.Bold)
                if (noKey) Text("Für diese Lizenz ist noch kein Gäste-Schlüssel hinterlegt. Bitte beim Support melden.",
                    color = RED)

                // Tischanzahl per Stepper (1–999), wird im AppState gespeichert.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Anzahl Tische (1–999)", Modifier.weight(1f))
                    OutlinedButton({ setCount(state, count, count.value - 1) }) { Text("−") }
                    Text("  ${count.value}  ", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    OutlinedButton({ setCount(state, count, count.value + 1) }) { Text("+") }
                }
                // Switches the UI mode at 40 tables. At 40 tables the grid has 5 full rows, and at
                // 41 tables it becomes a number field with a button.
                if (count.value <= 40) {
                    // Kacheln in Reihen zu 8; fehlende Plätze werden mit Spacern aufgefüllt
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start) {
                        // Splits the tables into rows of eight, so 11 tables gives the rows [1..8]
                        // and [9, 10, 11].
                        for (rowNums in (1..count.value).chunked(8)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top) {
                                for (n in rowNums) {
                                    OutlinedButton(
                                        onClick = { view.value = Triple("Tisch $n", SelfOrderManager.selfUrl(n), "") },
                                        modifier = Modifier.weight(1f),
                                        enabled = !noKey,
                                        contentPadding = PaddingValues(0.dp),
                                    ) {
                                        Text("$n", maxLines = 1)
                                    }
                                }
                                // Pads a short row with weighted spacers so that its buttons keep
                                // the same width as full rows. With 11 tables, the last row has 3
                                // buttons and 5 spacers.
                                repeat(8 - rowNums.size) { Spacer(modifier = Modifier.weight(1f)) }
                            }
                        }
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Non-digit characters are dropped as typed, so pasting "12a" leaves "12"
                        // and a minus sign can never be entered.
                        OutlinedTextField(one.value, { v -> one.value = v.filter { it.isDigit() } },
                            Modifier.weight(1f), label = { Text("QR für Tisch Nr. (1–${count.value})") },
                            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        Button({
                            // toIntOrNull gives null for an empty field or for digits beyond the
                            // Int range. Such input, zero, and numbers above the count all take
                            // the error path, and no dialog opens.
                            val n = one.value.toIntOrNull()
                            if (n == null || n < 1 || n > count.value) { SelfOrderManager.err = "Ungültige Tischnummer."; return@Button }
                            view.value = Triple("Tisch $n", SelfOrderManager.selfUrl(n), "")
                        }, enabled = !noKey) { Text("QR zeigen") }
                    }
                }
                Button({
                    // Any exception from pdf becomes null and is reported as err. On success, the
                    // file name embeds the count, for example tischkarten_12.pdf.
                    val b = runCatching { SelfOrderManager.pdf(count.value) }.getOrNull()
                    if (b == null) SelfOrderManager.err = "PDF konnte nicht erzeugt werden."
                    else exportFile.value = Triple("tischkarten_${count.value}.pdf", b, "application/pdf")
                }, Modifier.fillMaxWidth(), enabled = !noKey) { Text("Alle QR-Codes als PDF") }
            }
        }

        // ---- Küchen-Link ----
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Küchen-Link", fontWeight = FontWeight.Bold)
                // Without a kitchen key, the URL, the open button, the copy button and the QR
                // button are all hidden.
                if (SelfOrderManager.kitchenKey.isEmpty()) {
                    Text("Für diese Lizenz ist noch kein Küchen-Schlüssel hinterlegt.", color = RED)
                } else {
                    Text(SelfOrderManager.kitchenUrl(), fontSize = 11.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // runCatching swallows a failure to start the activity, for example when
                        // no app can handle the URL, and no message is shown in that case.
                        OutlinedButton({ runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SelfOrderManager.kitchenUrl()))) } }) { Text("Öffnen") }
                        // Copies the URL as plain text and then sets msg as feedback, which leaves
                        // any existing err untouched.
                        OutlinedButton({
                            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Küchen-Link", SelfOrderManager.kitchenUrl()))
                            SelfOrderManager.msg = "Küchen-Link kopiert."
                        }) { Text("Kopieren") }
                        // This exact title is what makes QrDialog print the URL under the code.
                        OutlinedButton({ view.value = Triple("Küchen-Link", SelfOrderManager.kitchenUrl(), "Geräte-Einrichtung (kurz)") })
                        { Text("Küchen-QR (Setup)") }
                    }
                }
            }
        }

        // ---- Kellner ----
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Kellner", fontWeight = FontWeight.Bold)
                if (SelfOrderManager.waiters.isEmpty()) Text("Noch keine Kellner angelegt.", color = Color.Gray)
                // Iterates a copy made by toList, so the loop walks a fixed snapshot even if the
                // waiters list is replaced meanwhile.
                for (w in SelfOrderManager.waiters.toList()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(w.name, fontWeight = FontWeight.SemiBold)
                            Text(if (w.active) "aktiv" else "deaktiviert",
                                fontSize = 12.sp, color = if (w.active) GREEN else Color.Gray)
                        }
                        // The switch shows w.active, so it only flips once SelfOrderManager.patchWaiter has
                        // saved the record and reloaded the list.
                        Switch(w.active, { v -> scope.launch { SelfOrderManager.err = SelfOrderManager.patchWaiter(lic, w, JSONObject().put("isActive", v)) ?: "" } })
                        // Only marks the waiter for confirmation, and the actual deletion starts
                        // from the dialog's confirm button.
                        TextButton({ delW.value = w }) { Text("Löschen", color = RED) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newName.value, NewNameUpdater(newName), Modifier.weight(1f),
                        label = { Text("Neuer Kellner") }, singleLine = true)
                    // The field is cleared only after addWaiter succeeded. Names that are blank or
                    // whitespace-only keep the button disabled.
                    Button(AddWaiterClick(scope, newName, lic),
                        enabled = newName.value.isNotBlank()) { Text("Hinzufügen") }
                }
                // This is only an explanatory label, since this screen lists both active and
                // inactive waiters.
                Text("Nur aktive Kellner erscheinen bei „Wer bist du?“.", fontSize = 12.sp, color = Color.Gray)
            }
        }
    }

    // ---- Löschen-Bestätigung ----
    delW.value?.let { w ->
        AlertDialog(
            onDismissRequest = ClearWaiterClick(delW),
            confirmButton = { TextButton(DeleteWaiterClick(scope, delW, lic, w)) { Text("Löschen") } },
            dismissButton = { TextButton(ClearWaiterClick(delW)) { Text("Abbrechen") } },
            title = { Text("Kellner löschen?") },
            text = { Text("„${w.name}“ wirklich löschen? Bestehende Bestellungen bleiben erhalten.") },
        )
    }
}

/*
 * Edits the menu through the shared Me object, which holds the item list, messages, deposit and
 * the receipt header and footer texts. reload fetches them for the license. The single string dlg
 * chooses which one dialog is shown. A CSV import goes from the file picker to MenuCsv.plan, which
 * checks the file against the loaded items. The preview then applies the plan. While an item is
 * being edited, the form replaces the list. Saving or deleting closes the form, sets a message and
 * reloads the items.
 */
package at.ralremex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Speisekarte bearbeiten: Artikel je Kategorie (Verfügbarkeit, Stückzahl, verkauft), Artikel-Formular,
 * CSV exportieren/importieren (mit Vorschau) und die Bon-Gestaltung (Vereinsname, Fußzeile).
 */
@Composable
fun MenuEditorScreen(state: AppState) {
    // Without a license nothing is drawn.
    val lic = state.license ?: return
    val scope = rememberCoroutineScope(); val ctx = LocalContext.current
    // dlg: "" = kein Dialog, "bon" = Bon-Gestaltung, "csv" = CSV-Auswahl, "import" = Import-Vorschau
    val dlg = remember { mutableStateOf("") }
    // busy covers only the import apply, so the preview button can show progress.
    val busy = remember { mutableStateOf(false) }
    val csv = remember { mutableStateOf<CsvPlan?>(null) }
    // Edit buffers for the receipt texts, filled from Me when the receipt dialog opens. Typing
    // does not change Me until saved.
    val club = remember { mutableStateOf("") }
    val foot = remember { mutableStateOf("") }
    // File name, bytes and MIME type of a pending export. While it is set, the export dialog
    // shows; closing it clears the value.
    var exportFile by remember { mutableStateOf<Triple<String, ByteArray, String>?>(null) }
    // Formular offen: edItem ist der bearbeitete Artikel, null = neuer Artikel
    var editing by remember { mutableStateOf(false) }
    var edItem by remember { mutableStateOf<MenuItem?>(null) }
    // The category of the last saved item, used to prefill the next new item.
    var lastCat by remember { mutableStateOf("") }
    // A cancelled picker returns null and changes nothing. Any read error, including a null stream
    // from the !!, ends in the catch with an error message and closes the dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) try {
            val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            // The plan is built against the items currently loaded, so new, changed and unchanged
            // are judged against that list.
            csv.value = MenuCsv.plan(text, Me.items); dlg.value = "import"
        } catch (e: Exception) { Me.setErr("Datei konnte nicht gelesen werden."); dlg.value = "" }
    }
    // Clears old messages and reloads once each time the screen is entered.
    LaunchedEffect(Unit) { Me.setMsg(""); Me.setErr(""); Me.reload(lic) }
    exportFile?.let { (n, b, m) -> ExportDialog(n, b, m) { exportFile = null } }
    // An empty or unknown value shows no dialog. "import" shows nothing while no plan is set.
    when (dlg.value) {
        "bon" -> AlertDialog(
            onDismissRequest = MenuEditorDismissDialog(dlg),
            confirmButton = { TextButton(onClick = MenuEditorSaveClick(scope, lic, club, foot, dlg)) { Text("Speichern") } },
            dismissButton = { TextButton(onClick = MenuEditorDismissDialog(dlg)) { Text("Abbrechen") } },
            title = { Text("🧾 Bon-Gestaltung") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(club.value, MenuEditorClubChanged(club), label = { Text("Vereinsname (Bon-Kopf)") }, singleLine = true)
                OutlinedTextField(foot.value, MenuEditorFooterChanged(foot), label = { Text("Fußzeile") })
            } },
        )
        "csv" -> AlertDialog(
            onDismissRequest = MenuEditorDismissDialog(dlg),
            confirmButton = { TextButton(onClick = MenuEditorDismissDialog(dlg)) { Text("Schließen") } },
            title = { Text("CSV") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Spalten: Kategorie; Name; Preis; Pfand (Ja/Nein); Limit; Verfügbar (Ja/Nein). Artikel werden über Kategorie + Name zugeordnet, es wird nichts gelöscht.", fontSize = 12.sp, color = Color.Gray)
                // The export closes the dialog and builds the CSV from the items currently in Me,
                // with the current date in the file name.
                Button(onClick = { dlg.value = ""; exportFile = Triple("Speisekarte_${admD(Date())}.csv", Export.csvBytes(MenuCsv.build(Me.items)), "text/csv") },
                    modifier = Modifier.fillMaxWidth()) { Text("⬇ Exportieren") }
                // Several MIME types are accepted so that CSV files stored under different types
                // can still be picked.
                OutlinedButton(onClick = { picker.launch(arrayOf("text/*", "application/vnd.ms-excel", "application/octet-stream")) },
                    modifier = Modifier.fillMaxWidth()) { Text("⬆ Importieren …") }
            } },
        )
        "import" -> csv.value?.let { plan -> CsvPreview(plan, busy.value, MenuEditorImportClick(scope, plan, lic, busy, dlg, csv), MenuEditorDismissDialog(dlg)) }
    }
    // While editing, the form fills the screen and the early return skips the list.
    if (editing) {
        Card(Modifier.fillMaxSize().padding(8.dp)) {
            MenuItemForm(edItem, lastCat, lic, onClose = { editing = false }, onSaved = { c ->
                lastCat = c; editing = false; Me.setMsg("Artikel gespeichert."); scope.launch { Me.reload(lic) }
            }, onDeleted = { m -> editing = false; Me.setMsg(m); scope.launch { Me.reload(lic) } })
        }
        return
    }
    // distinct keeps the first occurrence of each category, so sections appear in the order of the
    // item list.
    val cats = Me.items.map { it.category }.distinct()
    LazyColumn(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ state.screen = Screen.MODES }) { Text("‹‹ Zurück") }
                Text("📋 Speisekarte", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null item opens the form for a new item.
                Button({ edItem = null; editing = true }) { Text("+ Neuer Artikel") }
                OutlinedButton({ dlg.value = "csv" }) { Text("CSV") }
                // The buffers are refreshed from Me each time, so text left over from a cancelled
                // edit is discarded.
                OutlinedButton({ club.value = Me.club; foot.value = Me.footer; dlg.value = "bon" }) { Text("🧾 Bon") }
            }
        }
        item { Text("Pfandhöhe (gilt für alle Pfand-Artikel): ${euro(Me.deposit)}", color = Color.Gray, fontSize = 12.sp) }
        if (Me.msg.isNotEmpty()) item { Text(Me.msg, color = GREEN) }
        if (Me.err.isNotEmpty()) item { Text(Me.err, color = RED) }
        // Each category gets a header and then its items, keyed by id.
        for (c in cats) {
            item { Text(c, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp)) }
            items(Me.items.filter { it.category == c }, key = { it.id }) { m ->
                Card(Modifier.fillMaxWidth().clickable { edItem = m; editing = true }) { MenuItemRow(m) }
            }
        }
    }
}

/** Eine Zeile der Artikelliste: Name, Merkmale, Preis und Verfügbarkeit, Stückzahl, verkauft. */
@Composable
private fun MenuItemRow(m: MenuItem) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row { Text(m.name, fontWeight = FontWeight.Bold); if (m.hasDeposit) Text("  ♻"); if (m.isBon) Text("  🎫") }
            val why = m.unavailableReason
            Text(why ?: "✓ Verfügbar", color = if (why == null) GREEN else RED, fontSize = 12.sp)
            val rem = m.remaining
            // Shown only when there is a limit or something was sold. For example, stockLimit 50,
            // remaining 12 and soldCount 38 show "Limit 50 · noch 12 · 38 verkauft".
            if (rem != null || m.soldCount > 0)
                Text((if (rem != null) "Limit ${m.stockLimit} · noch $rem · " else "") + "${m.soldCount} verkauft", color = Color.Gray, fontSize = 12.sp)
        }
        Text(euro(m.price), fontWeight = FontWeight.Bold, color = ABLUE)
    }
}

/** Formular-Zustand aus dem Artikel (null = neu) und Lösch-Rückfrage um [ItemFormColumnContent]. */
@Composable
private fun ColumnScope.MenuItemForm(
    item: MenuItem?, lastCat: String, lic: License, onClose: () -> Unit, onSaved: (String) -> Unit, onDeleted: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Ein laufender Timer erscheint als gesperrt mit den restlichen Minuten.
    val blocked = item?.blockedUntil?.takeIf { Date().before(it) }
    // All fields are seeded once from the item when the form opens. A null item gives empty
    // defaults.
    val name = remember { mutableStateOf(item?.name ?: "") }
    // The price is shown with a German decimal comma. For example, 3.5 becomes "3,50".
    val price = remember { mutableStateOf(item?.let { String.format(Locale.GERMANY, "%.2f", it.price) } ?: "") }
    val cat = remember { mutableStateOf(item?.category ?: lastCat) }
    val newCat = remember { mutableStateOf("") }
    // If a block time is set, the item counts as available only when that time has already passed.
    // Without one, isAvailable is used, and new items start as available.
    val avail = remember { mutableStateOf(if (item?.blockedUntil != null) blocked == null else item?.isAvailable ?: true) }
    val hasLimit = remember { mutableStateOf((item?.stockLimit ?: 0) > 0) }
    // A limit of zero or none leaves the field empty and the limit switch off.
    val limit = remember { mutableStateOf(item?.stockLimit?.takeIf { it > 0 }?.toString() ?: "") }
    val sold = remember { mutableStateOf(item?.soldCount?.takeIf { it > 0 }?.toString() ?: "") }
    val deposit = remember { mutableStateOf(item?.hasDeposit ?: false) }
    val isBon = remember { mutableStateOf(item?.isBon ?: false) }
    val bonFor = remember { mutableStateOf(item?.bonFor ?: "") }
    val fuOn = remember { mutableStateOf(item?.followUp?.isNotEmpty() ?: false) }
    val fu = remember { mutableStateListOf<String>().apply { addAll(item?.followUp ?: emptyList()) } }
    val useTimer = remember { mutableStateOf(blocked != null) }
    // Remaining minutes are rounded up. For example, 61 000 ms gives 2 and 60 000 ms gives 1.
    val minutes = remember { mutableStateOf(blocked?.let { "${(it.time - Date().time + 59_999) / 60_000}" } ?: "") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val confirmDel = remember { mutableStateOf(false) }
    // All state holders go to ItemFormColumnContent, which draws the fields and does the saving.
    // Category choices come from the items currently loaded.
    ItemFormColumnContent(item, name, price, cat, newCat, Me.items.map { it.category }.distinct(), "+ Neu", avail, hasLimit, limit, sold,
        deposit, isBon, bonFor, fuOn, fu, useTimer, minutes, err, busy, scope, lic, onClose, onSaved, confirmDel,
        KeyboardOptions(keyboardType = KeyboardType.Decimal), KeyboardOptions(keyboardType = KeyboardType.Number))
    // Deletion is confirmed only for an existing item. A failure is reported through the form's
    // err.
    if (item != null && confirmDel.value) AlertDialog(
        onDismissRequest = ItemFormCancelDelete(confirmDel),
        confirmButton = { TextButton(onClick = ItemFormDeleteConfirm(scope, confirmDel, lic, item, onDeleted, err)) { Text("Löschen", color = RED) } },
        dismissButton = { TextButton(onClick = ItemFormCancelDelete(confirmDel)) { Text("Abbrechen") } },
        title = { Text("Artikel löschen?") },
        text = { Text("„${item.name}“ wird aus der Speisekarte entfernt.") },
    )
}

/** Vorschau des CSV-Imports: neu, geändert, unverändert und fehlerhafte Zeilen; „Übernehmen“ speichert. */
@Composable
private fun CsvPreview(plan: CsvPlan, busy: Boolean, onApply: () -> Unit, onClose: () -> Unit) {
    // Only rows that are not "same" need saving. For example, 2 new, 1 changed and 5 unchanged
    // give "Übernehmen (3)".
    val todo = plan.rows.count { it.status != "same" }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { if (plan.message.isEmpty()) TextButton(onClick = onApply, enabled = todo > 0 && !busy) { Text(if (busy) "Übernehme …" else "Übernehmen ($todo)") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Abbrechen") } },
        title = { Text("CSV importieren") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A non-empty plan message replaces the summary and also hides the apply button.
                if (plan.message.isNotEmpty()) Text(plan.message, color = RED)
                else Text("${plan.rows.count { it.status == "new" }} neu · ${plan.rows.count { it.status == "upd" }} geändert · " +
                    "${plan.rows.count { it.status == "same" }} unverändert · ${plan.errors.size} Fehler", fontWeight = FontWeight.Bold)
                // Any row status other than "new" is labelled as changed.
                for (r in plan.rows.filter { it.status != "same" }) {
                    // A price note appears only when an old item exists and the price differs by
                    // at least 0.005. For example, 2.50 to 2.80 adds "(bisher € 2,50)". A
                    // difference under half a cent counts as unchanged.
                    val was = r.old?.let { if (Math.abs(it.price - r.price) >= 0.005) " (bisher ${euro(it.price)})" else "" } ?: ""
                    Text("${if (r.status == "new") "NEU" else "GEÄNDERT"}: ${r.cat} · ${r.name} · ${euro(r.price)}$was",
                        color = if (r.status == "new") GREEN else ORANGE, fontSize = 13.sp)
                }
                // Rejected lines are listed after the rows, in red.
                for (e in plan.errors) Text(e, color = RED, fontSize = 13.sp)
            }
        },
    )
}

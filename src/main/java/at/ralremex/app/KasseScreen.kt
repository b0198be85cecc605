/*
 * Draws the till screen for counter sales, with three views chosen by the shared Kasse object:
 * selling, paying and the till's own archive. Kasse holds the state that these composables read
 * and write: view, cart, toast, err, busy, archive and detailId. The screen reads it on every
 * recomposition, so changing a field switches views or shows messages without passing callbacks
 * around. Paying calls Kasse.finalize and returns to selling on success. In the archive, a sale's
 * detail offers reprint, full cancel and partial cancel. A partial cancel takes per-group
 * quantities held in a state map that the archive owns.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Kasse (Barverkauf an der Theke): Verkaufen (view 0), Bezahlen (1), Kassen-Archiv (2). */
@Composable
fun KasseScreen(state: AppState) {
    // Without a license the screen draws nothing, and none of the loads below run.
    val lic = state.license ?: return
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once when the screen enters composition, not on each
    // recomposition. The three calls run one after another in this order.
    LaunchedEffect(Unit) { Kasse.open(); Kasse.loadDeposit(lic); Kasse.load(lic) }
    // Meldung nach dem Verkauf: bleibt ein paar Sekunden stehen.
    LaunchedEffect(Kasse.toast) { if (Kasse.toast.isNotEmpty()) { delay(4000); Kasse.toast = "" } }
    // While qrOrderId is set, the receipt dialog stays up. Closing it clears the id so it does not
    // open again on the next recomposition.
    Kasse.qrOrderId?.let { BelegDialog(lic, it) { Kasse.qrOrderId = null } }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The effect above is keyed on the toast text, so each new message restarts the 4-second
        // timer. The card is green only for a "✓" message that does not contain "gedruckt". For
        // example, "✓ … gedruckt" or any message without "✓" is shown in orange.
        if (Kasse.toast.isNotEmpty()) Card(colors = CardDefaults.cardColors(containerColor = if (Kasse.toast.startsWith("✓") && !Kasse.toast.contains("gedruckt")) GREEN else ORANGE)) {
            Text(Kasse.toast, Modifier.fillMaxWidth().padding(10.dp), color = Color.White, fontWeight = FontWeight.Bold)
        }
        // Any value other than 0 or 1 falls through to the archive.
        when (Kasse.view) {
            0 -> KasseSell(state, lic)
            1 -> KassePay(state, lic, scope)
            else -> KasseArchive(state, lic, scope)
        }
    }
}

/**
 * Declared on ColumnScope so the weight modifiers below can share the parent column's height
 * between the tile or cart area and the fixed rows.
 */
@Composable
private fun ColumnScope.KasseSell(state: AppState, lic: License) {
    // Dialog flags are local and remembered only while this view is shown. Switching to pay or
    // archive closes them.
    var naming by remember { mutableStateOf(false) }
    var printSet by remember { mutableStateOf(false) }
    // Tageszahlen je Kassenname; beim Zurückkommen (Bezahlen, Archiv) neu geladen.
    LaunchedEffect(state.kasseName, block = KArchiveLoadStatsCoroutine(lic, state))
    // Totals are computed once per recomposition and used by both the cart list and the amount
    // row, so the two always show the same figures.
    val t = Kasse.totals()
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton({ state.screen = Screen.MODES }) { Text("‹‹ Zurück") }
        TextButton({ naming = true }, Modifier.weight(1f)) { Text("💶 ${state.kasseName}", fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        TextButton({ printSet = true }) { Text("🖨", fontSize = 22.sp) }
        TextButton({ Kasse.view = 2 }) { Text("📋 Archiv") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three equal-width cards for the day's figures, which the stats effect above loads for
        // the current till name.
        listOf("Tagesumsatz" to euro(Kasse.dayTotal), "Verkäufe" to "${Kasse.dayCount}", "Trinkgeld" to euro(Kasse.dayTip)).forEach { (l, v) ->
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text(l, color = Color.Gray, fontSize = 11.sp, maxLines = 1)
                    Text(v, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
            }
        }
    }
    val pad = PaddingValues(horizontal = 10.dp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // In return mode the toggle is a filled red button; tapping it turns the mode off again.
        if (Kasse.retMode) Button(ReturnModeOff, colors = ButtonDefaults.buttonColors(containerColor = RED), contentPadding = pad) { Text("↩ Rücknahme aktiv") }
        else OutlinedButton(ReturnModeOn, contentPadding = pad) { Text("↩ Rücknahme") }
        // The deposit-return button is offered only when the deposit loaded for the license is
        // above zero.
        if (Kasse.deposit > 0) OutlinedButton(AddPfandBack, contentPadding = pad) { Text("♻ Pfand zurück") }
    }
    // Kacheln und Warenkorb: auf Tablets nebeneinander, auf Handys untereinander.
    val tiles = @Composable { m: Modifier ->
        LazyVerticalGrid(GridCells.Adaptive(120.dp), m,
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tiles are keyed by item id, so a tile keeps its slot when the menu changes. A
            // duplicate id makes the lazy grid throw.
            items(Kasse.menu, key = { it.id }) { KasseTile(it) }
        }
    }
    // Both blocks take their modifier from the caller, so the layout branch below decides their
    // size.
    val cart = @Composable { m: Modifier ->
        Card(m) { LazyColumn(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp), content = SaleLazyColumn(t)) }
    }
    // At a width of 600 dp or more, tiles and cart sit side by side at 1.4:1. Below that they are
    // stacked at 1.3:1. For example, 800 dp gives a row and 400 dp gives a column.
    if (LocalConfiguration.current.screenWidthDp >= 600) Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tiles(Modifier.weight(1.4f)); cart(Modifier.weight(1f).fillMaxHeight())
    } else Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        tiles(Modifier.weight(1.3f)); cart(Modifier.fillMaxWidth().weight(1f))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton({ Kasse.reset() }) { Text("Leeren") }
        // A negative total means money goes back to the guest. For example, a total of −2.0 shows
        // "Auszuzahlen" and "€ 2,00" in red.
        Text(if (t.total < 0) "Auszuzahlen" else "Zu zahlen", Modifier.weight(1f).padding(start = 8.dp), color = Color.Gray)
        Text(euro(abs(t.total)), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = if (t.total < 0) RED else Color.Unspecified)
    }
    // Enabled when the cart has lines or pfandBack is above zero, so a deposit refund with an
    // empty cart can still be paid out.
    Button(ResetErrorAndView, Modifier.fillMaxWidth().height(52.dp), enabled = Kasse.cart.isNotEmpty() || Kasse.pfandBack > 0) { Text("Bezahlen") }
    // Dialogs come last so they draw over the rest of the view.
    if (naming) KasseNameDialog(state) { naming = false }
    if (printSet) KassePrintDialog { printSet = false }
}

// Artikel-Kachel: antippen legt ein Stück in den Warenkorb (in der Rücknahme als Rücknahme).
// Nicht bestellbare Artikel sind grau; Kasse.add lässt sie nur zurücknehmen.
@Composable
private fun KasseTile(m: MenuItem) {
    // In return mode every tile counts as usable. Outside it, only orderable items do.
    val ok = Kasse.retMode || m.isOrderable
    // Sale and return lines for the same item are kept apart, so the badge counts only the lines
    // of the current mode.
    val n = Kasse.qtyOf(m.id, Kasse.retMode)
    // Grey wins over the mode colour: an unusable tile stays grey even in return mode.
    val bg = if (!ok) Color(0xFFEEEEEE) else if (Kasse.retMode) Color(0xFFFFEBEE) else Color(0xFFE3F2FD)
    Card(Modifier.fillMaxWidth().clickable { Kasse.add(m, Kasse.retMode) }, colors = CardDefaults.cardColors(containerColor = bg)) {
        Column(Modifier.padding(8.dp)) {
            Text(m.name, fontWeight = FontWeight.Bold, maxLines = 2, color = if (ok) Color.Unspecified else Color.Gray)
            Row {
                Text(euro(m.price), Modifier.weight(1f), color = Color.Gray)
                // The quantity badge appears only once at least one piece of this item is in the
                // cart for the current mode.
                if (n > 0) Text("$n×", fontWeight = FontWeight.Bold, color = if (Kasse.retMode) RED else ABLUE)
            }
            (m.unavailableReason ?: m.remaining?.let { "noch $it" })?.let {
                // The reason text, or "noch n" when there is a remaining count, is orange while
                // the item can still be ordered and red when it cannot.
                Text(it, fontSize = 11.sp, color = if (m.isOrderable) ORANGE else RED)
            }
        }
    }
}

/** „Diese Kasse heißt“: Kasse 1/2/3 oder ein eigener Name; jede Kasse hat ihren Tagesumsatz. */
@Composable
private fun KasseNameDialog(state: AppState, onClose: () -> Unit) {
    // The custom-name text starts empty each time the dialog opens.
    var own by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Diese Kasse heißt") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The button for the current name just closes the dialog. The others save that
                    // name first.
                    listOf("Kasse 1", "Kasse 2", "Kasse 3").forEach { n ->
                        if (state.kasseName == n) Button({ onClose() }) { Text(n) }
                        else OutlinedButton({ state.saveKasseName(n); onClose() }) { Text(n) }
                    }
                }
                // "Übernehmen" saves the trimmed text and stays disabled while the field is blank.
                // For example, "  Bar  " is saved as "Bar".
                OutlinedTextField(own, { own = it }, Modifier.fillMaxWidth(), label = { Text("Eigener Name") }, singleLine = true)
            }
        },
        confirmButton = { TextButton({ state.saveKasseName(own.trim()); onClose() }, enabled = own.isNotBlank()) { Text("Übernehmen") } },
        dismissButton = { TextButton(onClose) { Text("Abbrechen") } },
    )
}

/** Bon-Symbol: was nach dem Verkauf gedruckt wird (gilt für dieses Gerät). */
@Composable
private fun KassePrintDialog(onClose: () -> Unit) {
    // Local copies seeded from Printers let the checkboxes recompose. Each toggle also writes
    // straight back to Printers, so OK only closes the dialog.
    var einzel by remember { mutableStateOf(Printers.kasseEinzel) }
    var gesamt by remember { mutableStateOf(Printers.kasseGesamt) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Was wird gedruckt?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(einzel, { einzel = it; Printers.kasseEinzel = it })
                    Text("Einzelbons – jedes Stück ein eigener Bon, ohne Preis")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(gesamt, { gesamt = it; Printers.kasseGesamt = it })
                    Text("Gesamtbon – alle Positionen mit Preisen")
                }
                Text("Sind beide aus, wird nichts gedruckt – der Verkauf wird trotzdem verbucht. Der Drucker ist die Station mit „Gesamtbon drucken“ in der Druckerverwaltung.",
                    color = Color.Gray, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClose) { Text("OK") } },
    )
}

@Composable
private fun KassePay(state: AppState, lic: License, scope: CoroutineScope) {
    // The receipt choice starts from Printers.kasseDigital and is written back as soon as the
    // other option is picked.
    var digital by remember { mutableStateOf(Printers.kasseDigital) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ Kasse.view = 0 }) { Text("‹‹ Zurück") }
                Text("Bezahlen", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
            Text("Beleg für den Gast", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected option is drawn as a filled button with an empty click handler, so
                // tapping it changes nothing.
                listOf(false to "📄 Papier", true to "🧾 Digital (QR)").forEach { (d, l) ->
                    if (digital == d) Button({}) { Text(l) }
                    else OutlinedButton({ digital = d; Printers.kasseDigital = d }) { Text(l) }
                }
            }
            if (Kasse.err.isNotEmpty()) Text(Kasse.err, color = RED, fontWeight = FontWeight.Bold)
            // PayCalc gets the current cart total and reports the chosen tip through the lambda.
            // busy is set and the old error cleared before the save is launched.
            PayCalc(Kasse.totals().total, Kasse.busy, true, if (Kasse.busy) "Speichere …" else "✓ Bezahlt – Verkauf buchen") { tip ->
                Kasse.busy = true; Kasse.err = ""
                // The scope comes from KasseScreen, so the save keeps running even if this view
                // leaves composition.
                scope.launch {
                    // finalize returns null on success or an error text. busy is reset in both
                    // cases.
                    val e = Kasse.finalize(lic, state.kasseName, tip)
                    Kasse.busy = false
                    // On success the view goes back to selling. On failure the message stays on
                    // the pay view.
                    if (e == null) Kasse.view = 0 else Kasse.err = e
                }
            }
        }
    }
}

/** Kassen-Archiv: eigene Verkäufe (Heute oder 7 Tage), Suche nach Artikel, Detail mit Nachdruck und Storno. */
@Composable
private fun KasseArchive(state: AppState, lic: License, scope: CoroutineScope) {
    // Partial-cancel quantities per group key. This map is owned here so it is kept while moving
    // between the list and a sale's detail.
    val stg = remember { mutableStateMapOf<String, Int>() }
    var q by remember { mutableStateOf("") }
    // Loads the archive once when the view is entered.
    LaunchedEffect(Unit, block = KArchiveLoadArchiveCoroutine(lic, state))
    // The detail is looked up by id in the current archive. If a reload no longer contains that
    // id, det is null and the list is shown again.
    val det = Kasse.detailId?.let { id -> Kasse.archive.find { it.id == id } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Leaving clears the selected sale and any error, so neither shows up again when the
        // archive is reopened.
        TextButton({ Kasse.detailId = null; Kasse.err = ""; Kasse.view = 0 }) { Text("‹‹ Zurück") }
        Text("📋 Archiv – ${state.kasseName}", fontWeight = FontWeight.Bold, fontSize = 20.sp)
    }
    if (Kasse.err.isNotEmpty()) Text(Kasse.err, color = RED, fontWeight = FontWeight.Bold)
    if (det != null) KasseSaleDetail(state, lic, scope, det, stg)
    else {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The period that is already active uses a no-op action. The other button sets
            // archiveWeek and reloads the archive.
            listOf(false to "Heute", true to "7 Tage").forEach { (w, l) ->
                if (Kasse.archiveWeek == w) Button(if (w) KArchiveWeekNoOpAction else KArchiveTodayNoOpAction) { Text(l) }
                else OutlinedButton({ Kasse.archiveWeek = w; scope.launch(block = KArchiveReloadArchiveCoroutine(lic, state)) }) { Text(l) }
            }
        }
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text("Artikel suchen") }, singleLine = true)
        if (Kasse.archiveErr.isNotEmpty()) Text(Kasse.archiveErr, color = RED)
        // A blank search shows all sales. Otherwise a sale matches if any item name contains the
        // trimmed query, ignoring case. For example, " brat" matches "Bratwurst".
        val list = Kasse.archive.filter { o -> q.isBlank() || o.items.any { it.name.contains(q.trim(), ignoreCase = true) } }
        // Count and sum leave out cancelled sales, but the list below still shows them on a red
        // card.
        val paid = list.filter { !it.cancelled }
        Text("Verkäufe: ${paid.size} · Summe ${euro(paid.sumOf { it.total })}", fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list, key = KArchiveOrderIdSelector) { o ->
                Card(Modifier.fillMaxWidth().clickable(onClick = KArchiveSelectOrderAction(stg, o)),
                    colors = CardDefaults.cardColors(containerColor = if (o.cancelled) Color(0xFFFFEBEE) else Color.White)) {
                    Column(Modifier.padding(10.dp)) {
                        Row {
                            Text(timeText(o), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            Text(euro(o.total), fontWeight = FontWeight.Bold)
                        }
                        if (o.cancelled) Text("Storniert", color = RED, fontWeight = FontWeight.Bold)
                        // The tip line appears only when the sale had a tip.
                        if (o.tip > 0) Text("Trinkgeld ${euro(o.tip)}", color = Color.Gray)
                        Text(o.items.joinToString(", ", transform = KArchiveItemLabel), color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun KasseSaleDetail(state: AppState, lic: License, scope: CoroutineScope, det: TOrder, stg: SnapshotStateMap<String, Int>) {
    val confirm = remember { mutableStateOf(false) }
    val confirmPart = remember { mutableStateOf(false) }
    var belegId by remember { mutableStateOf<String?>(null) }
    belegId?.let { BelegDialog(lic, it) { belegId = null } }
    // Groups are rebuilt only when the sale's id or total changes, for example after a partial
    // cancel lowers the total. They come from the raw JSON items, and only groups with a positive
    // net quantity are kept.
    val groups = remember(det.id, det.total) {
        Storno.groups(Storno.toList(det.raw.optJSONArray("items")), det.status == "paid").filter { it.net > 0 }
    }
    // Each chosen quantity is capped at its group's net. For example, a stored 5 against a net of
    // 3 counts as 3.
    val n = groups.sumOf { minOf(stg[it.key] ?: 0, it.net) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ Kasse.detailId = null }) { Text("‹‹ Liste") }
            Text("${timeText(det)} · ${euro(det.total)}", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            if (det.cancelled) Text("Storniert", color = RED, fontWeight = FontWeight.Bold)
        }
        det.items.forEach {
            Row {
                Text("${it.qty}× ${it.name}", Modifier.weight(1f), color = if (it.storno) RED else Color.Unspecified)
                // The line amount is unit price times quantity. Cancelled lines are shown in red.
                Text(euro(it.price * it.qty))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reprint uses "KASSE " plus the waiter as header. The error text is cleared on
            // success and set when reprint reports false.
            OutlinedButton({ scope.launch { Kasse.err = if (Kasse.reprint(det, "KASSE " + det.waiter)) "" else "Kein Gesamtbon-Drucker bereit." } }) { Text("🖨 Bon erneut") }
            OutlinedButton({ belegId = det.id }) { Text("🧾") }
        }
        // Cancelled sales show no cancel controls.
        if (!det.cancelled) {
            Text("Teilstorno: Menge je Artikel wählen", fontWeight = FontWeight.Bold)
            groups.forEach { g ->
                val v = minOf(stg[g.key] ?: 0, g.net)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${g.name} (${g.net}×)", Modifier.weight(1f))
                    // Stepping down from 1 removes the key, so the map holds only positive
                    // quantities.
                    OutlinedButton({ if (v <= 1) stg.remove(g.key) else stg[g.key] = v - 1 }) { Text("−") }
                    Text("$v", Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                    // Plus stops at the group's net quantity.
                    OutlinedButton({ if (v < g.net) stg[g.key] = v + 1 }) { Text("+") }
                }
            }
            // The partial cancel is enabled only once at least one piece is chosen.
            Button({ confirmPart.value = true }, Modifier.fillMaxWidth(), enabled = n > 0) { Text("↩ Teilstorno ($n)") }
            OutlinedButton({ confirm.value = true }, Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = RED)) {
                Text("Ganzen Verkauf stornieren")
            }
        }
    }
    // Confirmation for cancelling the whole sale. Its confirm and dismiss handlers receive the
    // flag they must reset.
    if (confirm.value) AlertDialog(
        onDismissRequest = KArchiveConfirmDismiss(confirm),
        confirmButton = { TextButton(KArchiveConfirmCancel(scope, confirm, lic, det, state)) { Text("Stornieren") } },
        dismissButton = { TextButton(KArchiveConfirmDismiss(confirm)) { Text("Abbrechen") } },
        title = { Text("Verkauf stornieren?") },
        text = { Text("${timeText(det)}, ${euro(det.total)} wird storniert. Er bleibt im Archiv sichtbar, zählt aber nicht mehr zum Umsatz.") },
    )
    // The partial-cancel confirmation gets the same quantity map and groups that the detail shows.
    if (confirmPart.value) KassePartDialog(state, lic, scope, det, stg, groups, confirmPart)
}

/**
 * The dialog text lists only the groups with a chosen quantity.
 */
@Composable
private fun KassePartDialog(state: AppState, lic: License, scope: CoroutineScope, det: TOrder, stg: SnapshotStateMap<String, Int>,
                            groups: List<Storno.Group>, confirmPart: MutableState<Boolean>) = AlertDialog(
    onDismissRequest = KArchiveConfirmPartReset(confirmPart),
    confirmButton = {
        TextButton({
            // The dialog closes before the call starts, so it cannot be confirmed twice.
            confirmPart.value = false
            scope.launch {
                // toMap copies the quantities, so edits made while the call runs do not change
                // what is sent.
                val e = Kasse.cancelPart(lic, det, stg.toMap())
                Kasse.err = e ?: ""
                // The chosen quantities are cleared only on success, so after a failure they are
                // still set for another try.
                if (e == null) stg.clear()
                // The archive is reloaded after success or failure, so the detail shows the stored
                // state.
                Kasse.loadArchive(lic, state.kasseName)
            }
        }) { Text("Stornieren") }
    },
    dismissButton = { TextButton(KArchiveConfirmPartReset(confirmPart)) { Text("Abbrechen") } },
    title = { Text("Teilstorno bestätigen") },
    text = { Text(groups.filter { (stg[it.key] ?: 0) > 0 }.joinToString("\n", transform = KArchiveStornoLabel(stg))) },
)

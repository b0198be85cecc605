/*
 * Runs the waiter flow in Compose: choosing a waiter, choosing a table, filling a cart from the
 * menu, cashing at the table, listing the waiter's own open orders, and a closing screen. Every
 * screen reads and writes the shared AppState, and moving between screens happens only by
 * assigning state.screen. The order being cashed, its split, the busy and error texts and the
 * edit-sheet flag live in Kl, which the cash, list and done screens all read. Dialogs are composed
 * only while a remembered flag or value is set, and closing one resets it. newTable ends a table
 * by clearing Kl.order and Kl.split and sending the waiter back to table selection.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Kellner-Ablauf (Hilfe Kapitel 3): Wer bist du? -> Tisch -> Bestellen -> Kassieren am Tisch;
// dazu „Meine offenen Bestellungen“ und der Abschluss nach Konto-Buchung oder Storno.

/** Seite in der Breite der Hauptübersicht, mit „‹‹ Zurück“ (falls [onBack]) und Titel. */
@Composable
private fun WPage(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Caps the content at 520 dp and fills up to that width, so on wide screens it stays a
        // centred column inside the outer full-size scrolling column; children are spaced 10 dp
        // apart.
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back button is composed only when onBack is non-null; the done screen passes
                // null and shows just the title.
                if (onBack != null) TextButton(onBack) { Text("‹‹ Zurück") }
                // weight(1f) lets the title take whatever width the optional back button leaves.
                Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // content runs in the inner ColumnScope, so it gets the 520 dp cap and the 10 dp
            // spacing.
            content()
        }
    }

/** Tisch beendet: Bestellung vergessen, nächste Tischwahl. */
private fun newTable(state: AppState) {
    // Both are cleared together, because WaiterCashScreen shows SplitScreen whenever Kl.split is
    // non-null, and a leftover split would take over the next order's cash screen.
    Kl.order = null; Kl.split = null
    // 0 lies outside the 1–9999 range the table screen lets through, so no real table number
    // remains.
    state.table = 0
    state.screen = Screen.TABLE
}

/** „Wer bist du?“: aktive Kellner antippen oder den Namen eintippen. */
@Composable
fun WaiterScreen(state: AppState) {
    // The typed name survives recomposition but is reset each time the screen is entered again.
    var typed by remember { mutableStateOf("") }
    // Keyed on Unit, so the waiter data loads once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { state.loadKellnerData() }
    // The list cards and the typed name both go through this lambda: set the waiter first, then
    // open table selection.
    val pick = { w: Waiter -> state.waiter = w; state.screen = Screen.TABLE }
    WPage("Wer bist du?", { state.screen = Screen.MODES }) {
        // Loading and error texts are independent, so both can show at once.
        if (state.busy) Text("Lädt …", color = Color.Gray)
        if (state.error.isNotEmpty()) Text(state.error, color = RED, fontWeight = FontWeight.Bold)
        // While the list is empty, the typed-name path below still lets the waiter go on.
        state.waiters.forEach { w ->
            Card(Modifier.fillMaxWidth().clickable { pick(w) }) {
                Text(w.name, Modifier.padding(18.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text("Name nicht in der Liste? Hier eintippen:", color = Color.Gray)
        OutlinedTextField(typed, { typed = it }, Modifier.fillMaxWidth(), label = { Text("Dein Name") }, singleLine = true)
        // A typed waiter gets an empty id, and the name is trimmed, so "  Eva " becomes "Eva".
        // Because the button is disabled for blank text, a whitespace-only name never reaches
        // pick.
        Button({ pick(Waiter("", typed.trim())) }, Modifier.fillMaxWidth(), enabled = typed.isNotBlank()) { Text("Weiter") }
    }
}

/** Tischwahl: Nummer 1–9999 eintippen oder einen der gemerkten Tische antippen. */
@Composable
fun WaiterTableScreen(state: AppState) {
    var t by remember { mutableStateOf("") }
    // toIntOrNull gives null for the empty field, and "0042" gives 42.
    val n = t.toIntOrNull()
    val go = { nr: Int -> state.table = nr; state.screen = Screen.ORDER }
    WPage("Tisch wählen – ${state.waiter?.name ?: ""}", { state.screen = Screen.WAITER }) {
        // Non-digits are dropped and the text is cut to four characters, so "12a345" becomes
        // "1234". The value can never be negative or above 9999.
        OutlinedTextField(t, { t = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth(), label = { Text("Tischnummer (1–9999)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // The 0 fallback is never used while the button is enabled, since enabling needs n in
        // 1..9999. "0" and "0000" both parse to 0 and keep the button disabled.
        Button({ go(n ?: 0) }, Modifier.fillMaxWidth().height(56.dp), enabled = n != null && n in 1..9999) { Text("Weiter") }
        OutlinedButton({ state.screen = Screen.MYORDERS }, Modifier.fillMaxWidth()) { Text("📋 Meine offenen Bestellungen") }
        (1..state.tableCount).chunked(5).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Quick-pick buttons run from 1 to tableCount in rows of five. A tableCount of 0
                // or less gives an empty range and no rows.
                row.forEach { k -> OutlinedButton({ go(k) }, Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) { Text("$k") } }
                // Fills the last short row with weighted spacers so its buttons keep the width of
                // a full row. For example, tableCount 12 ends with buttons 11 and 12 plus three
                // spacers.
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Bestellen: Speisekarte nach Kategorie, Warenkorb mit Anmerkungen und Sonderbon, „Bestellen · €…“. */
@Composable
fun WaiterOrderScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    // Holds the item whose note dialog is open; null means the dialog is closed.
    var noteFor by remember { mutableStateOf<MenuItem?>(null) }
    var sonder by remember { mutableStateOf(false) }
    // Die Speisekarte aktualisiert sich alle 30 Sekunden (Restbestand, Sperren).
    LaunchedEffect(Unit) { while (true) { delay(30_000); state.refreshMenu() } }
    // The follow-up dialog stays up while state.fuFrom is set; MenuRow sets it after "+", and
    // closing clears it.
    state.fuFrom?.let { FollowUpDialog(state, it) { state.fuFrom = null } }
    noteFor?.let { NoteDialog(state, it) { noteFor = null } }
    if (sonder) SonderbonDialog(state) { sonder = false }
    // Read once per recomposition and used both for showing the Sonderbon row and for enabling the
    // order button.
    val lines = state.cartLines()
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the menu all height above the bottom bar, so the bar stays visible
        // while the menu scrolls inside WPage.
        Column(Modifier.weight(1f)) {
            WPage("Tisch ${state.table} · ${state.waiter?.name ?: ""}", { state.screen = Screen.TABLE }) {
                // groupBy keeps categories in the order they first appear and keeps each
                // category's items in menu order.
                state.menu.groupBy { it.category }.forEach { (cat, items) ->
                    Text(cat, fontWeight = FontWeight.Bold, color = Color.Gray)
                    // The inner lambda takes no parameter, so its it is this row's item; tapping
                    // the note button opens the dialog for that item.
                    items.forEach { MenuRow(state, it) { noteFor = it } }
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (state.error.isNotEmpty()) Text(state.error, color = RED, fontWeight = FontWeight.Bold)
            if (lines.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton({ sonder = true }) { Text("🎫 Sonderbon abziehen") }
                val sb = state.cartSbTotal()
                // The Sonderbon amount is shown only when it is above zero.
                if (sb > 0) Text("  Sonderbon " + euro(sb), color = ABLUE, fontWeight = FontWeight.Bold)
            }
            // Disabled for an empty cart and while state.busy is true; submit runs in the
            // composition's coroutine scope.
            Button({ scope.launch { state.submit() } }, Modifier.fillMaxWidth().height(56.dp), enabled = lines.isNotEmpty() && !state.busy) {
                Text(if (state.busy) "Sende …" else "Bestellen · " + euro(state.cartTotal()))
            }
        }
    }
}

// Ein Artikel: ausgegraut, wenn gesperrt oder ausverkauft; „+“ fragt nach Folgeartikeln.
@Composable
private fun MenuRow(state: AppState, m: MenuItem, onNote: () -> Unit) {
    // The cart quantity of this item, or 0 when the item is not in qty.
    val n = state.qty[m.id] ?: 0
    // One flag drives both the grey styling and the enabled state of "+".
    val ok = m.isOrderable
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (ok) Color.White else Color(0xFFEEEEEE))) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.name, fontWeight = FontWeight.Bold, color = if (ok) Color.Unspecified else Color.Gray)
                Text(euro(m.price), color = Color.Gray, fontSize = 12.sp)
                (m.unavailableReason ?: m.remaining?.let { "Noch $it verfügbar" })?.let {
                    // Orange while the item can still be ordered (such as a low remaining count),
                    // red when it cannot.
                    Text(it, fontSize = 12.sp, color = if (ok) ORANGE else RED)
                }
                // The note and its edit button appear only once the item is in the cart.
                if (n > 0) {
                    state.notes[m.id]?.let { Text("✎ $it", fontSize = 12.sp, color = ABLUE) }
                    TextButton(onNote, contentPadding = PaddingValues(0.dp)) { Text("✎ Anmerkung") }
                }
            }
            if (n > 0) {
                OutlinedButton({ state.remove(m) }) { Text("−") }
                Text("$n", Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            Button({
                state.add(m)
                // n was read before add, so the follow-up dialog opens only if add actually raised
                // the quantity and the item has follow-ups. If add leaves the quantity unchanged,
                // no dialog appears.
                if ((state.qty[m.id] ?: 0) > n && m.followUp.isNotEmpty()) state.fuFrom = m
            }, enabled = ok) { Text("+") }
        }
    }
}

/**
 * Edits one item's note, starting from the stored text. OK with blank text removes the note,
 * otherwise it stores the trimmed text. Cancel or dismissing the dialog leaves notes unchanged.
 */
@Composable
private fun NoteDialog(state: AppState, m: MenuItem, onClose: () -> Unit) {
    // The starting text is taken when the dialog enters composition; it leaves composition when
    // closed, so reopening it reads the stored note again.
    var t by remember { mutableStateOf(state.notes[m.id] ?: "") }
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton({ if (t.isBlank()) state.notes.remove(m.id) else state.notes[m.id] = t.trim(); onClose() }) { Text("OK") } },
        dismissButton = { TextButton(onClose) { Text("Abbrechen") } },
        title = { Text("✎ Anmerkung – ${m.name}") },
        text = { OutlinedTextField(t, { t = it }, label = { Text("z. B. ohne Zwiebel") }, singleLine = true) })
}

// Sonderbon beim Bestellen: je Position die Menge über Sonderbon oder die ganze Bestellung.
@Composable
private fun SonderbonDialog(state: AppState, onClose: () -> Unit) {
    // Read again on each recomposition, so the switch and the counters follow every change to
    // sbQty.
    val lines = state.cartLines()
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("OK") } },
        title = { Text("🎫 Sonderbon abziehen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Diese Mengen zählen nicht zum Kassenbetrag. Küche und Bon sehen weiterhin die volle Menge.", color = Color.Gray, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ganze Bestellung über Sonderbon", Modifier.weight(1f))
                    // The switch shows on when every line's Sonderbon count covers its quantity.
                    // Turning it on sets each line to its full quantity; turning it off removes
                    // every entry, which also drops partial counts.
                    Switch(lines.all { it.sb >= it.qty }, { on ->
                        lines.forEach { if (on) state.sbQty[it.item.id] = it.qty else state.sbQty.remove(it.item.id) }
                    })
                }
                lines.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(l.item.name, fontWeight = FontWeight.Bold)
                            Text("${l.qty}× bestellt", color = Color.Gray, fontSize = 12.sp)
                        }
                        // At 1 or below, the entry is removed rather than stored as 0, so sbQty
                        // holds only positive counts.
                        OutlinedButton({ if (l.sb <= 1) state.sbQty.remove(l.item.id) else state.sbQty[l.item.id] = l.sb - 1 }) { Text("−") }
                        Text("${l.sb}", Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                        // Capped at the ordered quantity: with qty 3 and sb 3, "+" changes
                        // nothing.
                        OutlinedButton({ if (l.sb < l.qty) state.sbQty[l.item.id] = l.sb + 1 }) { Text("+") }
                    }
                }
                Text("Sonderbon " + euro(state.cartSbTotal()), fontWeight = FontWeight.Bold)
            }
        })
}

/**
 * Kassieren am Tisch ([Kl.order]): Rechner mit Trinkgeld, Beleg Papier/Digital, Konto, Teilen,
 * Bons, Sonderbon nachträglich, Ändern und Stornieren. Solange die Bestellung in der
 * Offline-Warteschlange wartet, gehen Ändern, Stornieren, Bons und der digitale Beleg nicht.
 */
@Composable
fun WaiterCashScreen(state: AppState) {
    // Without a license or an order, the screen composes nothing.
    val lic = state.license ?: return
    val o = Kl.order ?: return
    val scope = rememberCoroutineScope()
    // Each remembered flag below shows one dialog while it is true or non-null.
    var konto by remember { mutableStateOf(false) }
    var bons by remember { mutableStateOf<Boolean?>(null) }     // false = Bons einlösen, true = Sonderbon nachträglich
    var confirmCancel by remember { mutableStateOf(false) }
    var beleg by remember { mutableStateOf(false) }
    // True only when the last submit was queued, the queue is non-empty and this order's id is in
    // it. This gates every action that needs the server.
    val waiting = state.queuedLast && OfflineQueue.count > 0 && OfflineQueue.isQueued(o.id)
    // Exceptions are swallowed, so a failed refresh leaves the shown order as it was and does not
    // end the calling coroutine.
    val reload: suspend () -> Unit = { try { Kl.refresh(lic) } catch (_: Exception) { } }
    // Read once, so the branch below and its callbacks use the same split.
    val sp = Kl.split
    if (sp != null) {
        // Zurück: beim Zuordnen zum Bezahlbildschirm, nach bezahlten Familien zur eigenen Liste.
        SplitScreen(state, lic, o, sp, onBack = { if (sp.phase == "assign") Kl.split = null else state.screen = Screen.MYORDERS },
            onDone = { newTable(state) })
        // The split flow replaces the whole screen; returning here skips the dialogs and the
        // calculator.
        return
    }
    if (beleg) BelegDialog(lic, o.id) { newTable(state) }
    // A result with cancelAll marks the order cancelled and opens DONE; any other result reloads
    // the order.
    if (Kl.editOpen) EditSheet(lic, o, "kellner") { r -> if (r.cancelAll) { Kl.cancelled = true; state.screen = Screen.DONE } else reload() }
    if (konto) KontoPickDialog(lic, o, state.waiter?.name ?: "", onDone = {
        konto = false; scope.launch { reload(); state.screen = Screen.DONE }
    }, onClose = { konto = false })
    // A non-null bons value opens BonDialog in that mode; finishing it also reloads the order.
    bons?.let { s -> BonDialog(lic, o, state.menu, s, onClose = { bons = null }, onDone = { bons = null; scope.launch { reload() } }) }
    if (confirmCancel) AlertDialog(onDismissRequest = { confirmCancel = false },
        confirmButton = { TextButton({
            confirmCancel = false
            scope.launch {
                // busy is cleared before the result is checked. A non-null return is the error
                // text to show, and null counts as success.
                Kl.busy = true; val e = Kl.cancelOrder(lic, o.id); Kl.busy = false
                if (e != null) Kl.err = e else { Kl.cancelled = true; state.screen = Screen.DONE }
            }
        }) { Text("Stornieren") } },
        dismissButton = { TextButton({ confirmCancel = false }) { Text("Abbrechen") } },
        title = { Text("Bestellung stornieren?") },
        text = { Text("Tisch ${o.table}, ${euro(o.total)} wird ganz storniert.") })

    // A back button exists only when Kl.fromList is set; otherwise the screen has no way back.
    WPage("Kassieren – Tisch ${o.table}", if (Kl.fromList) ({ state.screen = Screen.MYORDERS }) else null) {
        if (waiting) Text("⏳ Offline gespeichert – wird automatisch gesendet, sobald Verbindung besteht.", color = ORANGE, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                o.items.forEach {
                    // Bon or Sonderbon lines get the ticket mark, a note is appended after "·",
                    // and storno lines are drawn red.
                    Text("${it.qty}× ${it.name}" + (if (it.bon || it.sonder) " 🎫" else "") + (if (it.note.isNotEmpty()) " · ${it.note}" else ""),
                        color = if (it.storno) RED else Color.Unspecified)
                }
            }
        }
        // Once the order is booked to an account, only "Fertig" is offered; the receipt choice and
        // the calculator are hidden.
        if (o.accId.isNotEmpty()) {
            Text("📒 Auf Konto gebucht: ${o.accName}", color = ORANGE, fontWeight = FontWeight.Bold)
            Button({ newTable(state) }, Modifier.fillMaxWidth().height(56.dp)) { Text("✓ Fertig – Neuer Tisch") }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected option is a filled button whose click does nothing. The other is
                // outlined and disabled while waiting, so the choice cannot change while the order
                // is queued.
                listOf(false to "📄 Papier", true to "🧾 Digital (QR)").forEach { (d, l) ->
                    if (Kl.digital == d) Button({}, Modifier.weight(1f)) { Text(l) }
                    else OutlinedButton({ Kl.digital = d }, Modifier.weight(1f), enabled = !waiting) { Text(l) }
                }
            }
            // The callback receives the tip chosen in the calculator.
            PayCalc(o.total, Kl.busy, true, "✓ Fertig – Neuer Tisch") { tip ->
                scope.launch {
                    Kl.busy = true; Kl.err = ""
                    // saveTip returns error text, or null on success.
                    val e = Kl.saveTip(lic, o.id, tip)
                    Kl.busy = false
                    // Bei Digital erscheint nach „Fertig“ der QR-Code; sein OK beendet den Tisch.
                    if (e != null) Kl.err = e else if (Kl.digital && !waiting) beleg = true else newTable(state)
                }
            }
        }
        // Shows Kl.err from any of the actions above, such as saving the tip or cancelling.
        if (Kl.err.isNotEmpty()) Text(Kl.err, color = RED, fontWeight = FontWeight.Bold)
        if (o.accId.isEmpty()) OutlinedButton({ konto = true }, Modifier.fillMaxWidth()) { Text("📒 Auf Konto buchen (nicht kassieren)") }
        // Setting a new SplitState for this order makes the next recomposition show SplitScreen
        // through the early return above.
        if (Spl.canSplit(o)) OutlinedButton({ Kl.split = SplitState(o.id) }, Modifier.fillMaxWidth()) { Text("✂ Rechnung teilen (mehrere Familien)") }
        // Bons, edit and cancel all need the order on the server, so they are hidden while it
        // waits in the queue.
        if (!waiting) {
            // false opens bon redemption and true opens a Sonderbon after the fact, matching the
            // comment on bons.
            if (Bon.canUse(o, state.menu)) OutlinedButton({ bons = false }, Modifier.fillMaxWidth()) { Text("🎫 Bons einlösen") }
            if (Bon.canSonder(o)) OutlinedButton({ bons = true }, Modifier.fillMaxWidth()) { Text("🎫 Sonderbon nachträglich") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ Kl.editOpen = true }, Modifier.weight(1f)) { Text("✎ Ändern") }
                OutlinedButton({ confirmCancel = true }, Modifier.weight(1f)) { Text("✕ Stornieren", color = RED) }
            }
        }
    }
}

/** Die eigenen offenen Bestellungen der letzten 12 Stunden; Antippen öffnet den Bezahlbildschirm. */
@Composable
fun WaiterMyOrdersScreen(state: AppState) {
    // Without a license, the list composes nothing.
    val lic = state.license ?: return
    // Loads once when the screen is entered, using the current waiter's name, or an empty name
    // when none is set.
    LaunchedEffect(Unit) { Kl.loadMine(lic, state.waiter?.name ?: "") }
    WPage("📋 Meine offenen Bestellungen", { state.screen = Screen.TABLE }) {
        // The error and loading texts are independent; "none open" is shown only after loading has
        // finished with an empty list.
        if (Kl.mineErr.isNotEmpty()) Text(Kl.mineErr, color = RED, fontWeight = FontWeight.Bold)
        if (!Kl.mineLoaded) Text("Lädt …", color = Color.Gray)
        else if (Kl.mine.isEmpty()) Text("Keine offenen Bestellungen.", color = Color.Gray)
        Kl.mine.forEach { o ->
            Card(Modifier.fillMaxWidth().clickable { Kl.open(o, true); state.table = o.table; state.screen = Screen.CASH }) {
                Column(Modifier.padding(12.dp)) {
                    Row {
                        Text("Tisch ${o.table}", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(euro(o.total), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(agoText(o.ts), color = Color.Gray)
                    if (o.accName.isNotEmpty()) Text("📒 Konto: ${o.accName}", color = ORANGE)
                    // Marked as split when nsplit is above zero.
                    if (o.nsplit > 0) Text("✂ geteilt", color = ORANGE)
                }
            }
        }
    }
}

/** Abschluss eines Tisches ohne Kassieren: ganz storniert oder auf ein Konto gebucht. */
@Composable
fun WaiterDoneScreen(state: AppState) {
    // Read without a guard; with no order, the title is empty and the amount line is skipped.
    val o = Kl.order
    WPage(if (o != null) "Tisch ${o.table}" else "", null) {
        // The cancelled flag decides; any other arrival here is shown as an account booking.
        if (Kl.cancelled) Text("✕ Bestellung storniert", color = RED, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        else Text("📒 Auf Konto gebucht" + (o?.accName?.takeIf { it.isNotEmpty() }?.let { " – $it" } ?: ""),
            color = GREEN, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (o != null) Text(euro(o.total) + " · nicht kassiert", color = Color.Gray)
        Button({ newTable(state) }, Modifier.fillMaxWidth().height(56.dp)) { Text("✓ Neuer Tisch") }
        // Leaves the current order in Kl; only the "Neuer Tisch" button clears it.
        OutlinedButton({ state.screen = Screen.MYORDERS }, Modifier.fillMaxWidth()) { Text("📋 Meine offenen Bestellungen") }
    }
}

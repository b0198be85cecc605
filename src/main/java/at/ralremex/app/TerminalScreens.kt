/*
 * Renders the terminal: a polling loop, a tab bar and one panel at a time, whether open orders,
 * archive view, accounts, special receipt, QR and waiter setup, or a selected order's detail. All
 * screens read and write the shared `Term` object. `selId` picks the detail, `tab` picks the
 * panel, and `busy`, `info`, `err` and `accErr` carry action progress and messages. Order actions
 * go through `orderDetailRun`, which locks buttons, runs the action, stores its error and reloads
 * orders. On success it also closes the detail. The open list sums unprinted items across orders,
 * and the accounts list settles or re-sends accounts through a dialog.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Status colours shared by all panels: RED for errors, cancellations and unprinted items, ORANGE
 * for accounts, guest orders and splits, GREEN for fully printed orders.
 */
val RED = Color(0xFFC62828); val ORANGE = Color(0xFFEF6C00); val GREEN = Color(0xFF2E7D32)
/**
 * Builds a new formatter with the German locale on every call and prints day, month and a 24-hour
 * time from the order's timestamp.
 */
fun timeText(o: TOrder) = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(o.ts)

@Composable
fun TerminalScreen(state: AppState) {
    // Without a license the composable returns before drawing anything, so every call below can
    // rely on `lic`.
    val lic = state.license ?: return; val scope = rememberCoroutineScope()
    // Keyed on Unit, the effect starts once when the screen enters composition and is cancelled
    // when it leaves, which stops the polling loop.
    LaunchedEffect(Unit) {
        // Categories, deposit data and accounts load once before the first order reload, so tiles
        // and headings can resolve categories from the start.
        Term.loadCats(lic.pin)
        Kasse.loadDeposit(lic)
        Term.reloadAccountsLight(lic)
        // `t` counts 5-second ticks. `t % 6 == 0` is true at ticks 0, 6, 12 and so on, so
        // categories and accounts reload about every 30 s. At tick 0 they are fetched a second
        // time, right after the loads above.
        var t = 0
        while (true) {
            Term.reload(lic)
            if (t % 6 == 0) { Term.loadCats(lic.pin); Term.reloadAccountsLight(lic) }
            t++
            delay(5000)
        }
    }
    // The selected id is looked up first in the open orders, then in the archive. If neither holds
    // it, `sel` is null and the tab content shows even though `selId` is still set.
    val sel = Term.selId?.let { id -> Term.orders.find { it.id == id } ?: Term.archive.find { it.id == id } }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selection is cleared before leaving, so coming back to the terminal does not
            // reopen a stale detail.
            TextButton(onClick = { Term.selId = null; state.screen = Screen.MODES }) { Text("←") }
            Text("Terminal", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val kc = Term.openAccIds.size
            // The label's index is the tab number checked by the `when` below: 0 open, 1 archive
            // view, 2 accounts, 3 special receipt, else QR and waiter.
            listOf("Offen (${Term.orders.size})", "Archiv", if (kc > 0) "Konten ($kc)" else "Konten", "Sonderbon", "QR & Kellner").forEachIndexed { i, l ->
                val on = Term.tab == i
                // Tapping the active tab only clears the selection. Switching to tab 1 or 2 from
                // another tab also starts an archive or accounts load. The accounts tab turns
                // orange while accounts wait.
                if (on) Button(onClick = { Term.tab = i; Term.selId = null }) { Text(l, maxLines = 1) }
                else OutlinedButton(onClick = { Term.tab = i; Term.selId = null; if (i == 1) scope.launch { loadArchiveAction(lic) }; if (i == 2) scope.launch { loadAccountsAction(lic) } }, colors = if (i == 2 && kc > 0) ButtonDefaults.outlinedButtonColors(contentColor = ORANGE) else ButtonDefaults.outlinedButtonColors()) { Text(l, maxLines = 1) }
            }
        }
        // The reminder banner appears only on the open-orders tab. `kc0()` reads the same count as
        // `kc` in the row above.
        if (Term.tab == 0 && kc0() > 0) {
            Spacer(Modifier.height(6.dp))
            // Tapping the banner does the same as tapping the accounts tab: switch to tab 2 and
            // load accounts.
            Card(modifier = Modifier.fillMaxWidth().clickable { Term.tab = 2; scope.launch { loadAccountsAction(lic) } }, colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))) {
                Text("${kc0()} Konten warten auf Abrechnung – zur Kontenseite", color = ORANGE, modifier = Modifier.padding(8.dp), fontWeight = FontWeight.SemiBold)
            }
        }
        if (Term.err.isNotEmpty()) Text(Term.err, color = RED, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(6.dp))

        // A resolved selection replaces whatever panel the current tab would show.
        if (sel != null) OrderDetail(lic, sel, state)
        else when (Term.tab) {
            0 -> OpenList(lic)
            1 -> AuswertungView(lic, state)
            2 -> AccountsList(lic, state)
            3 -> SonderbonView(lic)
            else -> QrKellnerView(lic, state)
        }
    }
}

/**
 * Count of account ids waiting for settlement, readable outside the tab row where `kc` is
 * declared.
 */
fun kc0(): Int = Term.openAccIds.size

@Composable
private fun OpenList(lic: License) {
    val scope = rememberCoroutineScope()
    // `agg` sums quantities per item name over unprinted items of orders whose status is "open" or
    // "printed". For example, 2× Cola in one order and 1× in another gives Cola → 3. The TreeMap
    // keeps names alphabetical.
    val agg = TreeMap<String, Int>()
    // Keeps the menu item id last seen for each name. Different menu items sharing a name fall
    // into one row, and "Rundum" acts on the last id seen.
    val ids = HashMap<String, String>()
    for (o in Term.orders) {
        if (o.status == "open" || o.status == "printed") for (x in o.unprinted) {
            agg[x.name] = (agg[x.name] ?: 0) + x.qty
            ids[x.name] = x.menuItemId
        }
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        // Sidebar: Gesamt-Uebersicht der offenen Artikel, je Artikel ein Button.
        Card(Modifier.width(250.dp).fillMaxHeight()) {
            Column(Modifier.padding(10.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Artikel offen", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                if (agg.isEmpty()) Text("Nichts offen ✓", color = GREEN)
                // Grouped by category (sorted, stable), names in order within it; a heading per category.
                var shown: String? = null
                // `sortedBy` is stable, so names keep their alphabetical order within a category.
                // `getValue` finds every key, because each name put into `agg` was also put into
                // `ids`.
                for ((name, q) in agg.entries.sortedBy { Term.catOf(ids.getValue(it.key)) }) {
                    val cat = Term.catOf(ids.getValue(name))
                    // The list is sorted by category, so a heading is emitted only when the
                    // category changes from the previous row.
                    if (cat != shown) { shown = cat; Text(cat, color = Color.Gray, fontWeight = FontWeight.SemiBold) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$q×", modifier = Modifier.width(44.dp),
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text(name, modifier = Modifier.weight(1f))
                    }
                    // Marks this item in every open order through `OpenListClick`. Failures land
                    // in `Term.info`, shown below the list.
                    OutlinedButton(onClick = { OpenListClick(scope, lic, ids, name) },
                        modifier = Modifier.fillMaxWidth()) { Text("Rundum") }
                }
                if (Term.info.isNotEmpty()) Text(Term.info, color = RED)
            }
        }
        // Kacheln der Bestellungen.
        if (Term.orders.isEmpty()) {
            Text("Keine offenen Bestellungen.", modifier = Modifier.padding(16.dp))
        } else {
            // Adaptive cells fit as many columns at least 230 dp wide as the remaining width
            // allows.
            LazyVerticalGrid(columns = GridCells.Adaptive(230.dp),
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = OpenListGridContent())
        }
    }
}

// One order card; tapping it selects the order.
@Composable
private fun OrderTile(o: TOrder) {
    // Card background: cancelled, fully printed, or still open
    val bg = when {
        // Cancelled is checked first, so a cancelled order with nothing unprinted stays red-tinted
        // instead of green.
        o.cancelled -> Color(0xFFFFEBEE)
        o.unprinted.isEmpty() -> Color(0xFFE8F5E9)
        else -> Color.White
    }
    Card(
        Modifier.fillMaxWidth().clickable { Term.selId = o.id },
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row {
                Text(
                    if (o.cash) "Kasse" else "Tisch ${o.table}",
                    Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                Text(euro(o.total), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Text("${o.waiter} · ${agoText(o.ts)}", color = Color.Gray)
            if (o.cancelled) {
                Text(
                    "Storniert (${if (o.cancelledBy == "kellner") "Kellner" else "Terminal"})",
                    color = RED, fontWeight = FontWeight.Bold
                )
            }
            if (o.guest) Text("Selbstbestellung (Gast)", color = ORANGE)
            if (o.accName.isNotEmpty()) Text("📒 Konto: ${o.accName}", color = ORANGE)
            if (o.nsplit > 0) Text("✂ geteilt", color = ORANGE)
            // Cancelled orders show no print state, since their items are no longer to be printed.
            if (!o.cancelled) {
                val u = o.unprinted
                if (u.isEmpty()) Text("✓ Alle geboniert", color = GREEN)
                else Text("Offen: " + u.joinToString(", ", transform = OrderItemLabel), color = RED)
            }
            if (o.tip > 0) Text("Trinkgeld ${euro(o.tip)}", color = Color.Gray)
        }
    }
}

@Composable
private fun OrderDetail(lic: License, o: TOrder, state: AppState) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not a delegate, so the click-handler objects can close the
    // dialog themselves.
    val confirmCancel = remember { mutableStateOf(false) }
    var belegId by remember { mutableStateOf<String?>(null) }
    // Whenever `belegId` holds an order id, the receipt dialog is shown. Its dismiss callback
    // clears the id.
    belegId?.let { id -> BelegDialog(lic, id) { belegId = null } }
    // Archived: present in the archive and no longer among the open orders
    val isArch = Term.archive.any { it.id == o.id } && Term.orders.none { it.id == o.id }
    // The edit sheet opens only for live, non-cancelled orders. After it reports, orders reload,
    // and if the whole order was cancelled the selection is cleared, which closes this detail.
    if (Kl.editOpen && !isArch && !o.cancelled) EditSheet(lic, o, "terminal") { r ->
        Term.reload(lic); if (r.cancelAll) Term.selId = null
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tisch ${o.table}", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, modifier = Modifier.weight(1f))
                TextButton({ belegId = o.id }) {
                    Icon(Icons.Filled.Receipt, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Digitaler Kassenzettel (QR)")
                }
            }
            Text("${o.waiter} · ${timeText(o)}", color = Color.Gray)
        }
        if (Term.info.isNotEmpty()) item { Text(Term.info, color = RED) }
        // Items are grouped by category, with the TreeMap sorting categories alphabetically. Each
        // group becomes one lazy item holding one card.
        val byCat = TreeMap<String, ArrayList<TItem>>()
        for (x in o.items) byCat.getOrPut(Term.catOf(x.menuItemId)) { ArrayList() }.add(x)
        byCat.forEach { (cat, items) ->
            item {
                orderCategory(cat, items, o, isArch, scope, lic)
            }
        }
        // Archived orders are neither paid nor cancelled again, so the action buttons are left out.
        if (!isArch) item { with(OrderDetailItem(o, lic, scope, confirmCancel)) { Content() } }
    }
    // The dialog closes first. The run's coroutine belongs to the composition, so leaving this
    // screen cancels a cancellation that is still running.
    if (confirmCancel.value) AlertDialog(
        onDismissRequest = DismissCancelClick(confirmCancel),
        confirmButton = { TextButton(ConfirmCancelClick(confirmCancel, lic, o, scope)) { Text("Stornieren") } },
        dismissButton = { TextButton(DismissCancelClick(confirmCancel)) { Text("Abbrechen") } },
        title = { Text("Rechnung stornieren?") },
        text = { Text("Tisch ${o.table}, ${euro(o.total)} wird storniert und archiviert.") },
    )
}

/** Gemeinsamer Abschluss: Detail schließen, Bestellungen und ggf. Archiv neu laden. */
fun refreshAfterDetailAction(scope: kotlinx.coroutines.CoroutineScope, lic: License, isArch: Boolean) {
    // Detail closes at once; the archive reloads only after the order reload finishes. Closing the
    // detail cancels its scope, so the reload is not one of its jobs.
    Term.selId = null; scope.launch(NonCancellable) { Term.reload(lic); if (isArch) Term.loadArchive(lic) }
}

/** Gemeinsamer Lauf für eine Detail-Aktion: setzt `busy`, führt Aktion aus, zeigt Fehler, lädt neu, schließt Detail bei Erfolg. */
fun orderDetailRun(scope: kotlinx.coroutines.CoroutineScope, lic: License, block: suspend () -> String?) = scope.launch {
    // `busy` is set before the action so buttons bound to `!Term.busy` disable during it. The
    // action's error string, or "" on success, goes to `Term.info`. Orders reload either way, and
    // only a null result closes the detail. The job runs in the caller's scope, so it ends when
    // that composition leaves.
    Term.busy = true; val e = block(); Term.busy = false; Term.info = e ?: ""; Term.reload(lic); if (e == null) Term.selId = null
}

@Composable
private fun AccountsList(
    lic: License, state: AppState,
) {
    val scope = rememberCoroutineScope()
    var settleAcc by remember { mutableStateOf<TAccount?>(null) }
    // Loads accounts each time the accounts panel enters composition, in addition to the 30-second
    // refresh in the polling loop.
    LaunchedEffect(Unit) { loadAccountsEffect(lic) }
    var kq by remember { mutableStateOf("") }   // Namenssuche
    // Both lists use the same search: a blank query keeps all accounts, otherwise a
    // case-insensitive substring match on the trimmed query, so "mai" matches "Maier".
    val offene = Term.accounts.filter { it.open && (kq.isBlank() || it.name.contains(kq.trim(), true)) }
    val gesch = Term.accounts.filter { !it.open && (kq.isBlank() || it.name.contains(kq.trim(), true)) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(kq, { kq = it }, label = { accountsSearchLabel() },
                singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        if (Term.accErr.isNotEmpty()) item {
            Text(Term.accErr, color = Theme.err, style = Theme.bodySmall)
        }
        item { Text(accountsOpenHeader(offene.size), style = Theme.header) }
        if (offene.isEmpty()) item {
            Text(accountsEmptyOpen(), color = Theme.muted, style = Theme.bodySmall)
        }
        // Rows are keyed by account id, so each row keeps its identity when the polling loop
        // replaces `Term.accounts`.
        items(offene, key = { it.id }) { a ->
            Surface(color = Theme.surface, shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("👤 ${a.name}", style = Theme.sub)
                        // For example, 3 orders and a limit of 50 read "3 Buchung(en) · Limit "
                        // plus the formatted 50. A limit of 0 or below leaves the limit out.
                        Text(accountsHonored(KontoExp.ordersOf(a, Term.accOrders).size, if (a.limit > 0) euro(a.limit) else ""),
                            color = Theme.muted, style = Theme.bodySmall)
                        KontoExportRow(lic.name, a, Term.accOrders)
                    }
                    Text(euro(Term.accountSum(a.id)), style = Theme.price)
                    Spacer(Modifier.width(8.dp))
                    // Opening the dialog only stores the account. The dialog below appears while
                    // `settleAcc` is non-null.
                    TBtn(Theme.accent, { settleAcc = a }) { accountsSettle() }
                }
            }
        }
        item { Text(accountsClosedHeader(gesch.size), style = Theme.header) }
        items(gesch, key = { it.id }) { a ->
            Surface(color = Theme.surface2, shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Name, amount, settlement, reopen and export; the receipt button sits beside.
                    Column(Modifier.weight(1f)) { with(AccountItemContent(a, lic, scope)) { invoke() } }
                    // Re-sends the receipt of a settled account. Only a failure is reported,
                    // through `Term.accErr`. Success shows nothing.
                    TBtn(Theme.accent, { scope.launch { val e = Term.resendAccount(lic, a); if (e != null) Term.accErr = e } },
                        minWidth = 84.dp) { accountsResendReceipt() }
                    Spacer(Modifier.width(12.dp))
                }
            }
        }
    }
    // The remembered fields are created when the dialog enters composition, so each newly opened
    // dialog starts with fresh defaults.
    settleAcc?.let { a ->
        var method by remember { mutableStateOf("bar") }
        // Prefills the open sum in German notation, so 12.5 becomes "12,50".
        var amount by remember { mutableStateOf("%.2f".format(Locale.GERMANY, Term.accountSum(a.id))) }
        // The cashier defaults to the logged-in waiter's name, or empty if no waiter is set.
        var handedBy by remember { mutableStateOf(state.waiter?.name ?: "") }
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { settleAcc = null },
            confirmButton = {
                TextButton(onClick = {
                    val betrag = amount.replace(',', '.').toDoubleOrNull() ?: Term.accountSum(a.id)
                    scope.launch {
                        // `betrag` was parsed after replacing a comma with a dot, so "12,50" gives
                        // 12.5. Text that does not parse falls back to the full open sum, not
                        // zero.
                        val e = Term.settle(lic, a, betrag, method, handedBy, note)
                        // The dialog closes only when settling succeeds. On error it stays open
                        // with its inputs intact and the message goes to Term.accErr.
                        if (e != null) Term.accErr = e else settleAcc = null
                    }
                }) { accountsSettleConfirm() }
            },
            dismissButton = { TextButton({ settleAcc = null }) { accountsCancel() } },
            title = { Text("„${a.name}“ abrechnen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected payment method is shown as a filled button.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only "bar" is checked, so any other value counts as the second method.
                        // Tapping the filled button does nothing, and tapping the outlined one
                        // switches to "bar" or "karte".
                        if (method == "bar") Button({}) { accountsMethodCash() }
                        else OutlinedButton({ method = "bar" }) { accountsMethodCash() }
                        if (method != "bar") Button({}) { accountsMethodCard() }
                        else OutlinedButton({ method = "karte" }) { accountsMethodCard() }
                    }
                    // The amount is free text. It is checked only when confirming, through the
                    // fallback described above.
                    OutlinedTextField(amount, { amount = it }, label = { accountsAmountLabel() },
                        singleLine = true)
                    // The handed-by field is shown only for cash, but handedBy is passed to
                    // Term.settle for either method.
                    if (method == "bar") OutlinedTextField(handedBy, { handedBy = it },
                        label = { accountsHandedByLabel() }, singleLine = true)
                    OutlinedTextField(note, { note = it }, label = { accountsNoteLabel() })
                }
            },
        )
    }
}

/* ---------------- Gemeinsames ---------------- */

/** Farben und Schriften der Kontenliste. */
object Theme {
    /**
     * The accent colour `ABLUE` is shared with the buttons built through `TBtn` in the accounts
     * list.
     */
    val err = RED; val muted = Color.Gray; val accent = ABLUE
    val surface = Color(0xFFFFF3E0); val surface2 = Color(0xFFF1F1F1)
    val bodySmall = TextStyle(fontSize = 13.sp)
    val header = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
    val sub = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val price = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/** Kleiner gefüllter Knopf in der Farbe [color]. */
@Composable
fun TBtn(color: Color, onClick: () -> Unit, minWidth: Dp = 64.dp, content: @Composable () -> Unit) {
    // Keeps a minimum width so short labels still give a usable touch target, with a narrow 10 dp
    // horizontal padding.
    Button(onClick, Modifier.widthIn(min = minWidth), colors = ButtonDefaults.buttonColors(containerColor = color),
        contentPadding = PaddingValues(horizontal = 10.dp)) { content() }
}

// Texte der Kontenliste
fun accountsOpenHeader(n: Int) = "Offene Konten ($n)"
fun accountsClosedHeader(n: Int) = "Abgerechnet ($n)"
fun accountsEmptyOpen() = "Keine offenen Konten."
/** Anzahl Buchungen, dazu das Limit, wenn eines gesetzt ist. */
fun accountsHonored(n: Int, limit: String) = "$n Buchung(en)" + if (limit.isNotEmpty()) " · Limit $limit" else ""
/**
 * Labels are composables so they can be passed directly as button and text-field slot content.
 */
@Composable fun accountsCancel() = Text("Abbrechen")
@Composable fun accountsSettle() = Text("Abrechnen")
@Composable fun accountsResendReceipt() = Text("🖨 Beleg")
@Composable fun accountsSettleConfirm() = Text("Abrechnen")
@Composable fun accountsMethodCash() = Text("Bar")
@Composable fun accountsMethodCard() = Text("Überweisung")
@Composable fun accountsSearchLabel() = Text("Konto suchen …")
@Composable fun accountsAmountLabel() = Text("Betrag (€)")
@Composable fun accountsHandedByLabel() = Text("Kassiert von")
@Composable fun accountsNoteLabel() = Text("Notiz")

/** „Rundum“: den Artikel [name] in allen offenen Bestellungen drucken & bonieren. */
fun OpenListClick(scope: CoroutineScope, lic: License, ids: HashMap<String, String>, name: String) {
    // If the name has no recorded id, the click does nothing.
    val id = ids[name] ?: return
    // Runs through the shared detail run. A null result from `markItemEverywhere` counts as
    // success, clears the selection and reloads orders.
    orderDetailRun(scope, lic) { Term.markItemEverywhere(lic, id) }
}

/** Kacheln der offenen Bestellungen. */
fun OpenListGridContent(): LazyGridScope.() -> Unit = {
    items(Term.orders, key = { it.id }) { o -> OrderTile(o) }
}

/** Eine Kategorie der Bestellung: Positionen, dazu „Drucken & bonieren“ oder „Erneut drucken“. */
@Composable
fun orderCategory(cat: String, items: ArrayList<TItem>, o: TOrder, isArch: Boolean, scope: CoroutineScope, lic: License) {
    // `open` holds the still-printable items. When it is empty, or the order is archived, the card
    // offers reprinting instead of marking.
    val open = items.filter { it.printable }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(cat, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            // Each item shows its note after a dash. Cancelled items are red and struck through,
            // items no longer printable are grey, and the rest use the default colour.
            for (x in items) Text(OrderItemLabel(x).toString() + if (x.note.isNotEmpty()) " – ${x.note}" else "",
                color = if (x.storno) RED else if (x.printable) Color.Unspecified else Color.Gray,
                textDecoration = if (x.storno) TextDecoration.LineThrough else null)
            // Archived or cancelled orders are not marked any more; they can only be reprinted.
            if (!isArch && !o.cancelled && open.isNotEmpty()) OutlinedButton(enabled = !Term.busy, onClick = {
                orderDetailRun(scope, lic) { Term.mark(lic, o.id, true) { Term.catOf(it.menuItemId) == cat } }
            }) { Text("🖨 Drucken & bonieren") }
            else if (!o.cancelled) OutlinedButton(enabled = !Term.busy, onClick = {
                orderDetailRun(scope, lic) {
                    // The reprint leaves out cancelled items, deposit items and quantities of zero
                    // or less. If no printer takes the slip, the message lands in `Term.info` and
                    // the detail stays open.
                    val lines = items.filter { !it.storno && !it.dep && it.qty > 0 }.map { SlipLine(it.qty, it.name, it.note) }
                    if (Printers.printSlip(o.table, o.waiter, cat, lines)) null else "Kein Drucker für „$cat“ bereit."
                }
            }) { Text("🖨 Erneut drucken") }
        }
    }
}


/* ---------------- Archiv ---------------- */

// Lists the archived orders, filtered by table or waiter; totals and tips count only non-cancelled orders.
@Composable
private fun ArchiveList(lic: License) {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { Term.loadArchive(lic) }
    // The query matches a table number exactly or a waiter name as a case-insensitive substring.
    // "5" matches table 5 but not table 15, unless the waiter's name contains "5".
    val list = Term.archive
        .filter { q.isBlank() || it.table.toString() == q.trim() || it.waiter.contains(q.trim(), ignoreCase = true) }
    // The count, sum and tips use only non-cancelled orders, while the list below still shows
    // cancelled ones.
    val paid = list.filter { !it.cancelled }
    val sum = paid.sumOf { it.total }
    // Tips are added per waiter with `merge`, so two tips of 1.50 and 2.00 for one waiter give
    // 3.50. The TreeMap sorts waiters by name.
    val tips = TreeMap<String, Double>().apply {
        paid.forEach { if (it.tip > 0) merge(it.waiter, it.tip) { a, b -> a + b } }
    }
    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each choice stores its number in `Term.archiveDays` and reloads the archive. The
            // active choice is a filled button whose click does nothing.
            listOf(0 to "Heute", 6 to "7 Tage", 29 to "30 Tage").forEach { (d, l) ->
                if (Term.archiveDays == d) Button(onClick = {}) { Text(l) }
                else OutlinedButton(onClick = { Term.archiveDays = d; scope.launch { Term.loadArchive(lic) } }) { Text(l) }
            }
        }
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text("Tisch oder Kellner") }, singleLine = true)
        if (Term.archiveErr.isNotEmpty()) Text(Term.archiveErr, color = RED)
        Text("${paid.size} bezahlt · Summe ${euro(sum)}", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 4.dp))
        if (tips.isNotEmpty()) {
            val tipText = tips.entries.joinToString(" · ") { "${it.key} ${euro(it.value)}" }
            Text("Trinkgeld: $tipText", color = Color.Gray)
        }
        LazyColumn(Modifier.fillMaxSize().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list, key = { it.id }) { o ->
                Card {
                    Column(Modifier.padding(10.dp)) {
                        Row {
                            // A table number of 0 prints as a dash instead of "Tisch 0".
                            val head = "#${o.id}  ·  ${if (o.table != 0) "Tisch ${o.table}" else "—"}  ·  ${o.waiter}"
                            Text(head, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text(euro(o.total), fontWeight = FontWeight.Bold)
                        }
                        // The payment method is shown in capitals next to the time and the tip,
                        // even when the tip is zero.
                        val info = "${fmtTime(o.ts)} · ${o.pay.uppercase()} · Trinkg. ${euro(o.tip)}"
                        Text(info, color = Color.Gray)
                        o.items.forEach { Text("  ${it.qty}× ${it.name}") }
                    }
                }
            }
        }
    }
}

/*
 * Lets a waiter book an order onto a customer account instead of taking payment, and offers
 * follow-up items for a menu item. KontoPickDialog loads the open accounts once and lets the user
 * search them or create a new one. The chosen account goes to attachToAccount, which checks the
 * limit and writes the account fields onto the order, either into the offline queue or through the
 * API. If the limit would be exceeded, it sets the warning state instead, and the dialog switches
 * to a confirmation that books again with force. FollowUpDialog collects quantities for an item's
 * follow-up list and adds them to the shared cart quantities only on confirm.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable fun KontoPickDialog(lic: License, o: TOrder, waiterName: String, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val accts = remember { mutableStateListOf<TAccount>() }
    var loading by remember { mutableStateOf(true) }
    // Some states are kept as MutableState holders, not just delegated vars, so that
    // attachToAccount and the list helpers outside this composable can set error, warning, busy
    // and creation state.
    val errS = remember { mutableStateOf("") }; var err by errS
    var q by remember { mutableStateOf("") }
    val creatingS = remember { mutableStateOf(false) }; var creating by creatingS
    val typS = remember { mutableStateOf("org") }; var typ by typS
    val nameS = remember { mutableStateOf("") }; var name by nameS
    var limit by remember { mutableStateOf("") }
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val warnS = remember { mutableStateOf<TAccount?>(null) }; var warn by warnS     // „Limit würde überschritten" → Bestätigen?

    // Runs once on first composition and keeps only accounts with status "open". On failure the
    // list stays empty and the error is shown. loading is cleared in both cases.
    LaunchedEffect(Unit) {
        try {
            accts.clear()
            accts += Api.loadAccounts(lic.pin).map { parseAccount(it) }.filter { it.status == "open" }
        } catch (_: Exception) { err = "Konten konnten nicht geladen werden (Verbindung?)." }
        loading = false
    }

    // Bucht die Bestellung auf das Konto; ohne force wird vorher das Limit geprüft.
    suspend fun book(a: TAccount, force: Boolean) = attachToAccount(lic, o, a, errS, warnS, onDone, busyS, force)

    // While a limit warning is pending, only this confirmation is shown, and the return skips the
    // main dialog. Confirming books the same account with force set, so the limit check is
    // skipped.
    warn?.let { w ->
        AlertDialog(onDismissRequest = { warn = null },
            confirmButton = { TextButton(onClick = { scope.launch { book(w, true) } }) { Text("Trotzdem buchen") } },
            dismissButton = { TextButton(onClick = { warn = null }) { Text("Abbrechen") } },
            title = { Text("Limit überschritten") },
            text = { Text("Das Limit von ${euro(w.limit)} würde überschritten. Trotzdem buchen?") }
        )
        return
    }

    // dup = gleichnamiges offenes Konto
    val dup = accts.firstOrNull { it.name.trim().equals(name.trim(), true) }

    // Dismissal is ignored while busy, so the dialog cannot close in the middle of a booking. The
    // confirm slot is empty because booking starts from the list, the duplicate link or the create
    // button.
    AlertDialog(onDismissRequest = { if (!busy) onClose() },
        confirmButton = { },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Abbrechen") } },
        title = { Text("Auf Konto buchen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Betrag ${euro(o.total)} wird nicht kassiert, sondern dem Konto zugeschrieben.", fontSize = 13.sp, color = Color.Gray)
                if (creating) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The selected type is drawn as a filled button with no action. Switching
                        // type fills the name only while it is blank: for table 5 a blank name
                        // becomes "Tisch 5", and switching to org leaves it empty.
                        listOf("org" to "🏢 Organisation", "tisch" to "🪑 Tisch").forEach { (k, l) ->
                            if (typ == k) Button(onClick = { }, modifier = Modifier.weight(1f)) { Text(l) }
                            else OutlinedButton(onClick = { typ = k; if (name.isBlank()) name = if (k == "tisch") "Tisch ${o.table}" else "" }, modifier = Modifier.weight(1f)) { Text(l) }
                        }
                    }
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, placeholder = { Text(if (typ == "tisch") "Tischname" else "Organisationsname") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(limit, { limit = it }, label = { Text("Limit (€, optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // When the typed name matches an open account (trimmed, case-insensitive), the
                    // create button is replaced by booking onto that existing account.
                    if (dup != null) {
                        Text("Gibt es schon: ${dup.name}", color = RED, fontSize = 13.sp)
                        TextButton(onClick = { scope.launch { book(dup, false) } }, enabled = !busy) { Text("Auf bestehendes Konto buchen") }
                    } else
                        Button(onClick = { scope.launch {
                            busy = true; err = ""
                            try {
                                // The limit accepts a comma as decimal separator, so "12,50"
                                // becomes 12.5. Blank or unparseable input becomes 0.0, which
                                // attachToAccount treats as no limit because it only checks limits
                                // above zero.
                                Api.createAccount(lic, name.trim(), typ, limit.trim().replace(',', '.').toDoubleOrNull() ?: 0.0, waiterName)
                                // Konto neu holen, per Name finden, dorthin buchen
                                val mine = Api.loadAccounts(lic.pin).map { parseAccount(it) }
                                    .lastOrNull { it.status == "open" && it.name.trim().equals(name.trim(), true) }
                                // The new account is found by reloading the list and taking the
                                // last open account with the same name. booking without force
                                // still applies the limit check. On success busy stays true until
                                // attachToAccount resets it.
                                if (mine != null) book(mine, false)
                                else { err = "Anlegen fehlgeschlagen (Verbindung?)."; busy = false }
                            } catch (_: Exception) { err = "Anlegen fehlgeschlagen (Verbindung?)."; busy = false }
                        } }, modifier = Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank()) {
                            if (busy) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)) }
                            Text("Konto anlegen")
                        }
                    TextButton(onClick = { creating = false }) { Text("Zurück zur Auswahl") }
                } else {
                    OutlinedTextField(q, { q = it }, label = { Text("Konto oder Tisch suchen …") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // sortedBy on a Boolean puts false first, so the account whose lowercased name
                    // equals "tisch <table>" leads. The sort is stable, so the rest keep their
                    // loaded order.
                    val tn = "tisch ${o.table}"
                    val filtered = accts.filter { q.isBlank() || it.name.contains(q, true) }
                        .sortedBy { it.name.lowercase() != tn }    // Tischkonto zuerst
                    // The list below is still composed while loading, but accts is empty until the
                    // load finishes.
                    if (loading) Text("Lädt …", color = Color.Gray)
                    else if (filtered.isEmpty()) Text("Noch kein offenes Konto" + if (q.isNotBlank()) " mit diesem Namen" else "", color = Color.Gray)
                    LazyColumn(modifier = Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                        content = KontoPickDialogItems(filtered, busyS, scope, lic, o, onDone, errS, warnS))
                    // The type is preset to "tisch" when the order has a table (table not 0)
                    // before the action returned by KontoPickDialogAction runs.
                    OutlinedButton(onClick = { typ = if (o.table != 0) "tisch" else "org"; KontoPickDialogAction(o, creatingS, typS, nameS)() }, modifier = Modifier.fillMaxWidth()) { Text("＋ Neues Konto erstellen") }
                }
                if (err.isNotEmpty()) Text(err, color = RED, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Bucht [order] auf [account] (Konto-Dialog und seine Kontenliste); ohne [force] wird vorher das
 * Limit geprüft, ein überschrittenes Limit setzt [warnState].
 */
suspend fun attachToAccount(license: License, order: TOrder, account: TAccount, errState: MutableState<String>,
                            warnState: MutableState<TAccount?>, onDone: () -> Unit, busyState: MutableState<Boolean>,
                            force: Boolean = false) {
    // Busy is set and the old error cleared before any network call, so the buttons lock at once.
    busyState.value = true; errState.value = ""
    try {
        // The check runs only for a positive limit and when not forced.
        if (account.limit > 0 && !force) {
            // The balance is the sum of totals of the loaded account orders with this account's
            // id. If loading fails it counts as 0.0, so only the current order is compared.
            // Example: limit 50, balance 40, order 15 gives 55 > 50, so the warning is raised.
            // Exactly reaching the limit passes.
            val cur = try { Api.loadAccountOrders(license.pin).map { parseOrder(it) }.filter { it.accId == account.id }.sumOf { it.total } }
                      catch (_: Exception) { 0.0 }
            if (order.total + cur > account.limit) { warnState.value = account; busyState.value = false; return }
        }
        // The order is marked as paid by "konto" and carries the account id and name.
        val patch = JSONObject().put("accountId", account.id).put("accountName", account.name).put("payMethod", "konto")
        // When OfflineQueue.patchQueued returns false, the patch is sent directly with
        // Api.patchOrder.
        if (!OfflineQueue.patchQueued(order.id, patch)) Api.patchOrder(license.pin, order.id, patch)
        busyState.value = false
        // onDone is called only after a successful patch; any exception leaves the dialog open
        // with an error.
        onDone()
    } catch (_: Exception) { busyState.value = false; errState.value = "Buchen fehlgeschlagen (Verbindung?)." }
}

/** Schlägt passende Folgeartikel zu [from] vor; die gewählten Mengen werden übernommen. */
@Composable fun FollowUpDialog(state: AppState, from: MenuItem, onClose: () -> Unit) {
    // Follow-up ids are resolved against the menu in list order. Unknown ids and items that cannot
    // be ordered are dropped.
    val items = from.followUp.mapNotNull { id -> state.menu.firstOrNull { it.id == id } }.filter { it.isOrderable }
    val add = remember { mutableStateMapOf<String, Int>() }       // Empfehlung → gewählte Menge (start leer)
    // The total chosen count drives the confirm label and enables it only above zero.
    val cnt = add.values.sum()
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = {
            items.forEach { m -> val n = add[m.id] ?: 0; if (n > 0) state.qty[m.id] = (state.qty[m.id] ?: 0) + n }
            onClose()
        }, enabled = cnt > 0) { Text("➕ $cnt hinzufügen") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Abbrechen") } },
        title = { Text("➕ Dazu zu „${from.name}“?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Anzahl eintragen und übernehmen.", fontSize = 13.sp, color = Color.Gray)
                items.forEach { m ->
                    val n = add[m.id] ?: 0          // gewählte Menge — Auswahl, nicht der Warenkorbstand
                    val inCart = state.qty[m.id] ?: 0
                    // The cap is the remaining stock minus what is already in the cart, never
                    // below 0. Example: remaining 5 with 3 in the cart allows 2. Items without a
                    // remaining count are capped at 99.
                    val max = m.remaining?.let { (it - inCart).coerceAtLeast(0) } ?: 99   // nur das übrige Kontingent
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(m.name, fontWeight = FontWeight.Bold)
                            Text("${m.category} · ${euro(m.price)}", fontSize = 12.sp, color = Color.Gray)
                        }
                        // − verringert, + erhöht bis zum Kontingent
                        OutlinedButton(onClick = { if (n > 0) add[m.id] = n - 1 }) { Text("−") }
                        Text("$n", Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                        // The plus button stops at the cap, and the minus button above stops at
                        // zero.
                        OutlinedButton(onClick = { if (n < max) add[m.id] = n + 1 }) { Text("+") }
                    }
                }
            }
        }
    )
}

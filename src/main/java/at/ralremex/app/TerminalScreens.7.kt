package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
private fun AccountsList(
    lic: License, state: AppState,
) {
    val scope = rememberCoroutineScope()
    var settleAcc by remember { mutableStateOf<TAccount?>(null) }
    // Keyed on Unit, so accounts load once each time this list enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Term.loadAccounts(lic) }
    var kq by remember { mutableStateOf("") }   // Namenssuche
    // An empty or blank query shows all accounts. Otherwise the trimmed query is matched
    // case-insensitively anywhere in the name, and both sections use the same filter.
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
        // Keying by id keeps each row's identity when the list reloads or the filter changes.
        items(offene, key = { it.id }) { a ->
            Surface(color = Theme.surface, shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("👤 ${a.name}", style = Theme.sub)
                        Text(accountsHonored(a.honored, euro(a.honoredAmount)),
                            color = Theme.muted, style = Theme.bodySmall)
                    }
                    // Open accounts show the live sum, while closed ones show the frozen
                    // settledAmount.
                    Text(euro(Term.accountSum(a.id)), style = Theme.price)
                    Spacer(Modifier.width(8.dp))
                    TBtn(Theme.ok, { onSmall(lic, a) }) { accountsPay() }
                    Spacer(Modifier.width(4.dp))
                    TBtn(Theme.bad, { onSmall(lic, a) }) { accountsCancel() }
                    Spacer(Modifier.width(4.dp))
                    TBtn(Theme.accent, { settleAcc = a }) { accountsSettle() }
                }
            }
        }
        item { Text(accountsClosedHeader(gesch.size), style = Theme.header) }
        items(gesch, key = { it.id }) { a ->
            Surface(color = Theme.surface2, shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("👤 ${a.name}", style = Theme.body, textDecoration = TextDecoration.LineThrough)
                        Text(accountsClosedBy(a.settledBy ?: "", fmtTime(a.settledAt)),
                            color = Theme.muted, style = Theme.bodySmall)
                    }
                    Text(euro(a.settledAmount), style = Theme.priceSmall)
                    Spacer(Modifier.width(8.dp))
                    TBtn(Theme.accent, { scope.launch { val e = Term.resendAccount(lic, a); if (e != null) Term.error = e } },
                        minWidth = 84.dp) { accountsResendReceipt() }
                }
            }
        }
    }
    // The settle dialog is visible exactly while settleAcc is non-null. Dismissing or cancelling
    // clears it.
    settleAcc?.let { a ->
        var method by remember { mutableStateOf("bar") }
        // Prefilled in German format, so 12.5 becomes "12,50". On confirm the comma is turned back
        // into a dot before parsing, and unparsable input falls back to the current account sum.
        var amount by remember { mutableStateOf("%.2f".format(Locale.GERMANY, Term.accountSum(a.id))) }
        // Defaults to the current waiter's name, or empty when no waiter is set.
        var handedBy by remember { mutableStateOf(state.waiter?.name ?: "") }
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { settleAcc = null },
            confirmButton = {
                TextButton(onClick = {
                    val betrag = amount.replace(',', '.').toDoubleOrNull() ?: Term.accountSum(a.id)
                    scope.launch {
                        val e = Term.settleAccount(lic, a, method, betrag, handedBy, note)
                        // The dialog closes only when settling succeeds. On error it stays open
                        // with its inputs intact and the message goes to Term.error.
                        if (e != null) Term.error = e else settleAcc = null
                    }
                }) { accountsSettleConfirm() }
            },
            dismissButton = { TextButton({ settleAcc = null }) { accountsCancel() } },
            title = { Text("„${a.name}“ abrechnen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected payment method is shown as a filled button.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Method is only ever "bar" or "karte", so every value other than "bar"
                        // shows card as selected. The filled button's click does nothing because
                        // it is already chosen.
                        if (method == "bar") Button({}) { accountsMethodCash() }
                        else OutlinedButton({ method = "bar" }) { accountsMethodCash() }
                        if (method != "bar") Button({}) { accountsMethodCard() }
                        else OutlinedButton({ method = "karte" }) { accountsMethodCard() }
                    }
                    OutlinedTextField(amount, { amount = it }, label = { accountsAmountLabel() },
                        singleLine = true)
                    // The handed-by field is shown only for cash, but handedBy is passed to
                    // settleAccount for either method.
                    if (method == "bar") OutlinedTextField(handedBy, { handedBy = it },
                        label = { accountsHandedByLabel() }, singleLine = true)
                    OutlinedTextField(note, { note = it }, label = { accountsNoteLabel() })
                }
            },
        )
    }
}

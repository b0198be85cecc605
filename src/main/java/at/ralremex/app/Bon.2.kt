package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Bons einlösen: wählt je Artikel, wie viele über Bon bezahlt werden.
 * Mit [sonder] werden Artikel nachträglich als Sonderbon erfasst (zählt nicht zum Betrag).
 */
@Composable
fun BonDialog(
    lic: License,
    o: TOrder,
    menu: List<MenuItem>,
    sonder: Boolean = false,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed only on o.id and sonder, so a changed menu list does not rebuild the candidates while
    // the dialog is open.
    val cands = remember(o.id, sonder) {
        if (sonder) Bon.sonderCands(Bon.items(o)) else Bon.cands(menu, Bon.items(o))
    }
    val qty = remember { mutableStateMapOf<String, Int>() }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // Stored counts are clamped to each candidate's net, e.g. qty 3 with net 2 counts as 2.
    val eligible = cands.sumOf { (qty[it.k] ?: 0).coerceAtMost(it.net) }
    // Clamped count times price, rounded by r2. For example, 2 × 4.50 + 1 × 3.20 gives 12.20.
    val value = r2(cands.sumOf { (qty[it.k] ?: 0).coerceAtMost(it.net) * it.price })

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = {
            Text(
                (if (sonder) "🎫 Sonderbon nachträglich – Tisch " else "🎫 Bons einlösen – Tisch ") + o.table
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (sonder) "Menge pro Artikel wählen, die über Sonderbon bezahlt wird (zählt nicht zum Betrag)."
                    else "Menge pro Artikel wählen, den der Gast per Bon bezahlt.",
                    color = Color.Gray, fontSize = 13.sp,
                )
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    cands.forEach { c ->
                        val v = (qty[c.k] ?: 0).coerceAtMost(c.net)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(c.name, fontWeight = FontWeight.Bold)
                                Text(
                                    (if (c.bonId.isNotEmpty()) "🎫 " else "") + c.bonName +
                                        " · in Rechnung: ${c.net}×",
                                    color = Color.Gray, fontSize = 12.sp,
                                )
                            }
                            OutlinedButton(onClick = {
                                val nv = v - 1; if (nv <= 0) qty.remove(c.k) else qty[c.k] = nv
                            }) { Text("−") }
                            Text("$v", modifier = Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.Bold)
                            // Never raises a count above the net quantity still on the bill.
                            OutlinedButton(onClick = { if (v < c.net) qty[c.k] = v + 1 }) { Text("+") }
                        }
                    }
                }
                if (err.isNotEmpty()) Text(err, color = Color(0xFFC62828), fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = eligible > 0 && !busy,
                onClick = {
                    busy = true; err = ""
                    scope.launch {
                        // Bon.redeem returns null on success and an error text otherwise. On
                        // failure the text is shown and busy is cleared so the user can retry. On
                        // success busy stays true until onDone takes over.
                        val r = Bon.redeem(lic, o, cands, qty)
                        if (r != null) { err = r; busy = false } else onDone()
                    }
                },
            ) {
                Text(
                    when {
                        // A Sonderbon does not count toward the amount, so no euro value is shown
                        // for it.
                        eligible > 0 && !sonder -> "Einlösen ($eligible) · −€ ${"%.2f".format(value)}"
                        eligible > 0 -> "Einlösen ($eligible)"
                        else -> "Einlösen"
                    }
                )
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Abbrechen") } },
    )
}

/*
 * Renders the bill-splitting screen for one table order, driven by the shared SplitState sp. In
 * the assign phase piece counts of each order line are handed out to families; in the pay phase
 * each family settles its share. Assignments live in sp.assign under keys "line:family" with piece
 * counts, and every total shown is recomputed from them through Spl on each recomposition. Leaving
 * assign requires every piece to be distributed and at least two families to be used. Families are
 * then compacted, the sum is checked against the order total, and the state is saved. Each
 * completed payment saves again and opens the receipt dialog for that family.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import kotlin.math.abs
import kotlinx.coroutines.launch

// Zwei Phasen: "assign" – Positionen den Familien zuordnen; "pay" – je Familie bezahlen.

@Composable
fun SplitScreen(
    state: AppState,
    lic: License,
    o: TOrder,
    sp: SplitState,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Items are rebuilt only when the order id or total changes, while lines is recomputed on
    // every pass. Lines holds indices into items, and those indices are the i in every "i:k"
    // assignment key.
    val items = remember(o.id, o.total) { Spl.items(o) }
    val lines = Spl.lines(items)
    var belegK by remember { mutableStateOf<Int?>(null) }
    // A non-null belegK opens the receipt dialog for family index k, and its dismiss callback
    // clears it again. It is set by the Rechnung button and after each payment.
    belegK?.let { k -> BelegDialogSplit(lic, o.id, k) { belegK = null } }

    Column(
        Modifier.fillMaxSize().padding(14.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (sp.phase == "pay") {
                val pi = sp.payIdx
                // payIdx selects the one family being paid. A null or out-of-range index, for
                // example after the family list shrank, falls through to the overview.
                if (pi != null && pi < sp.fam.size) {
                    // Eine Familie zahlt ihren Teil (+ Trinkgeld).
                    val f = sp.fam[pi]
                    val tot = Spl.famTotal(sp, items, pi)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { sp.payIdx = null }) { Text("← Zurück") }
                        Text("${f.label} – Tisch ${o.table}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // key(pi) gives each family its own PayCalc state, so switching from family 0
                    // to family 1 does not carry over what was entered for 0.
                    key(pi) {
                        PayCalc(tot, sp.busy, true, "✓ ${f.label} bezahlt") { tip ->
                            scope.launch {
                                // busy is set before the suspending save so PayCalc sees it while
                                // the save runs. paid and tip are written to the family object
                                // before Spl.save so they are part of what is saved. If saving
                                // throws, the error text is set but the family stays marked paid.
                                sp.busy = true
                                sp.err = ""
                                f.paid = true
                                f.tip = tip
                                try { Spl.save(lic, sp, items) } catch (e: Exception) { sp.err = "Aufteilung nicht gespeichert (Verbindung?)." }
                                sp.busy = false
                                // Afterwards the view returns to the overview and opens the
                                // receipt for the family just paid, index pi.
                                sp.payIdx = null
                                belegK = pi
                            }
                        }
                    }
                    if (sp.err.isNotEmpty()) {
                        Text(sp.err, color = RED, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // Übersicht aller Familien
                    val anyPaid = sp.fam.any { it.paid }
                    // Returning to assignment is offered only while no family has paid, because
                    // reassigning would change the totals of families that already settled. Once
                    // anyone has paid, only the onBack exit remains, and only when Kl.fromList is
                    // set.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!anyPaid) {
                            TextButton(onClick = { sp.phase = "assign" }) { Text("← Zuordnen") }
                        } else if (Kl.fromList) {
                            TextButton(onClick = onBack) { Text("← Zurück") }
                        }
                        Text("Bezahlen – Tisch ${o.table}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        "Jede Familie zahlt ihren Teil. „🧾 Rechnung“ zeigt der Familie vorab ihren Betrag als QR. Der Stand bleibt gespeichert: über „Meine offenen Bestellungen“ kommst du jederzeit zurück.",
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                    sp.fam.forEachIndexed { k, f ->
                        val tot = Spl.famTotal(sp, items, k)
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(f.label, fontWeight = FontWeight.Bold)
                                    Text(
                                        if (f.paid) "✓ bezahlt" + (if (f.tip > 0.0) " · 🤝 " + euro(f.tip) else "") else "offen",
                                        fontSize = 12.sp,
                                        color = if (f.paid) GREEN else Color.Gray
                                    )
                                }
                                Text(euro(tot), Modifier.padding(end = 8.dp), fontWeight = FontWeight.Bold)
                                // Unpaid families get both the receipt preview (belegK = k, no
                                // payment recorded) and the pay button (payIdx = k). Paid families
                                // show only a check mark.
                                if (!f.paid) {
                                    OutlinedButton(onClick = { belegK = k }) { Text("🧾 Rechnung") }
                                    Button(onClick = { sp.payIdx = k }, modifier = Modifier.padding(start = 6.dp)) {
                                        Text("Bezahlen")
                                    }
                                } else {
                                    Text("✓", color = GREEN, fontSize = 22.sp)
                                }
                            }
                        }
                    }
                    Row {
                        Text("Gesamt Tisch", Modifier.weight(1f))
                        Text(euro(o.total), fontWeight = FontWeight.Bold)
                    }
                    // Fertig appears only once every family is paid.
                    if (sp.fam.all { it.paid }) {
                        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Fertig") }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack) { Text("← Zurück") }
                    Text("✂ Rechnung teilen – Tisch ${o.table}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "1. Familie wählen · 2. Positionen antippen (je Tipp 1 Stück) · ✕ nimmt zurück",
                    fontSize = 12.sp,
                    color = Color.Gray
                )
                // Familienauswahl: die aktive Familie bekommt die angetippten Positionen
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    sp.fam.forEachIndexed { k, f ->
                        val label = f.label + "\n" + euro(Spl.famTotal(sp, items, k))
                        // The active family is drawn as a filled button whose click does nothing.
                        // Tapping any other family makes it active, and item taps then go to that
                        // family.
                        if (k == sp.active) {
                            Button(
                                onClick = {},
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(6.dp)
                            ) { Text(label, fontSize = 12.sp) }
                        } else {
                            OutlinedButton(
                                onClick = { sp.active = k },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(6.dp)
                            ) { Text(label, fontSize = 12.sp) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Families can be added up to the size of Spl.NAMES. The new family takes the
                    // next name, NAMES[size], and becomes active; with two families, for example,
                    // the third gets NAMES[2].
                    if (sp.fam.size < Spl.NAMES.size) {
                        OutlinedButton(onClick = {
                            sp.fam.add(SFam("Familie " + Spl.NAMES[sp.fam.size]))
                            sp.active = sp.fam.size - 1
                        }) { Text("+ Familie") }
                    }
                    // Only the last family can be removed, and never below two. Its "i:last" keys
                    // are dropped first so its pieces become unassigned again. active is then
                    // clamped, so active 2 with three families becomes 1.
                    if (sp.fam.size > 2) {
                        OutlinedButton(onClick = {
                            val last = sp.fam.size - 1
                            for (i in lines) sp.assign.remove("$i:$last")
                            sp.fam.removeAt(last)
                            if (sp.active >= sp.fam.size) sp.active = sp.fam.size - 1
                        }) { Text("− Familie") }
                    }
                    OutlinedButton(onClick = {
                        for (i in lines) {
                            // Rest assigns every still-open piece of every line to the active
                            // family in one step, adding to any pieces it already holds.
                            val r = Spl.remaining(sp, items, i)
                            if (r > 0) sp.assign["$i:${sp.active}"] = sp.a(i, sp.active) + r
                        }
                    }) { Text("Rest an " + sp.fam[sp.active].label) }
                }
                for (i in lines) {
                    val it = items[i]
                    val rem = Spl.remaining(sp, items, i)
                    // Tapping a line with open pieces adds exactly one piece to the active family.
                    // Fully assigned lines are not clickable and are tinted grey.
                    Card(
                        Modifier.fillMaxWidth().clickable(enabled = rem > 0) { sp.assign["$i:${sp.active}"] = sp.a(i, sp.active) + 1 },
                        colors = CardDefaults.cardColors(containerColor = if (rem <= 0) Color(0xFFF1F5F9) else Color.White)
                    ) {
                        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    it.optString("menuItemName") + (if (it.optBoolean("isSonderbon", false)) " 🎫" else ""),
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "${it.optInt("quantity")}× · " + (if (rem > 0) "noch $rem offen" else "✓ zugeordnet"),
                                    fontSize = 12.sp,
                                    color = Color.Gray
                                )
                            }
                            // Je Familie mit Anteil: Antippen nimmt ein Stück zurück
                            for (k in 0 until sp.fam.size) {
                                // n is the number of pieces family k holds of line i, and each
                                // chip lowers it by one, returning that piece to remaining. A
                                // count can drop to 0 and stay in the map; the n > 0 and a(...) >
                                // 0 checks treat that as no share.
                                val n = sp.a(i, k)
                                if (n > 0) {
                                    TextButton(onClick = { sp.assign["$i:$k"] = n - 1 }) {
                                        Text("${Spl.NAMES[k]}: $n ✕")
                                    }
                                }
                            }
                        }
                    }
                }
                val un = Spl.unassignedTotal(sp, items)
                val allDone = lines.all { Spl.remaining(sp, items, it) <= 0 }
                // used counts the families that hold at least one piece of any line. Together with
                // allDone it gates the split button below.
                val used = (0 until sp.fam.size).count { k -> lines.any { sp.a(it, k) > 0 } }
                Row {
                    Text("Noch nicht zugeordnet", Modifier.weight(1f), color = Color.Gray)
                    Text(euro(un), fontWeight = FontWeight.Bold)
                }
                // Compaction example: for families A, B and C where B holds nothing, keep = [0,
                // 2]. Key "i:2" is rewritten to "i:1", and the families are recreated as fresh
                // SFam objects named A and B, so their paid and tip start over.
                Button(
                    onClick = {
                        // Familien ohne Positionen entfernen und die übrigen neu durchnummerieren
                        val keep = (0 until sp.fam.size).filter { k -> lines.any { sp.a(it, k) > 0 } }
                        if (keep.size < 2) return@Button
                        val na = HashMap<String, Int>()
                        for (i in lines) {
                            // n is the family's new index and k its old one.
                            keep.forEachIndexed { n, k ->
                                val v = sp.a(i, k)
                                if (v > 0) na["$i:$n"] = v
                            }
                        }
                        sp.assign.clear()
                        sp.assign.putAll(na)
                        sp.fam.clear()
                        for (n in 0 until keep.size) {
                            sp.fam.add(SFam("Familie " + Spl.NAMES[n]))
                        }
                        if (sp.active >= sp.fam.size) sp.active = sp.fam.size - 1
                        val sum = r2((0 until sp.fam.size).sumOf { Spl.famTotal(sp, items, it) })
                        if (abs(sum - r2(o.total)) > 0.005) {
                            // The rounded family sum must match the rounded order total within
                            // half a cent. Otherwise this error is shown and the phase stays
                            // assign, with the compacted assignments already in place.
                            sp.err = "Die Summe der Familien (${euro(sum)}) passt nicht zur Bestellung (${euro(o.total)}). Bitte neu zuordnen."
                            return@Button
                        }
                        scope.launch {
                            // The phase switches to pay before the save runs, so the overview
                            // appears at once. A failed save only sets err.
                            sp.err = ""
                            sp.phase = "pay"
                            try { Spl.save(lic, sp, items) } catch (e: Exception) { sp.err = "Aufteilung nicht gespeichert (Verbindung?)." }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = allDone && used >= 2 && !sp.busy
                ) { Text("Aufteilen & bezahlen") }
                // Explains why the button is disabled when everything is assigned but fewer than
                // two families hold pieces.
                if (allDone && used < 2) {
                    Text("Mindestens zwei Familien brauchen Positionen.", fontSize = 12.sp, color = Color.Gray)
                }
                // In the assign phase this shows both the sum-mismatch message and save failures.
                if (sp.err.isNotEmpty()) {
                    Text(sp.err, color = RED, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.TreeMap

val RED = Color(0xFFC62828)


/* ---------------- Archiv ---------------- */

// Lists the archived orders, filtered by table or waiter; totals and tips count only non-cancelled orders.
@Composable
private fun ArchiveList(lic: License) {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    // Keyed on Unit, this loads once on first composition; later reloads come from the range
    // buttons.
    LaunchedEffect(Unit) { Term.loadArchive(lic) }
    val list = Term.archive
        .filter { q.isBlank() || it.table.toString() == q.trim() || it.waiter.contains(q.trim(), ignoreCase = true) }
    val paid = list.filter { !it.cancelled }
    val sum = paid.sumOf { it.total }
    // TreeMap lists waiters in sorted name order, and merge adds up the tips of each waiter.
    val tips = TreeMap<String, Double>().apply {
        paid.forEach { if (it.tip > 0) merge(it.waiter, it.tip) { a, b -> a + b } }
    }
    Column(Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each value is one less than the day count in its label; for example, 6 is shown as
            // "7 Tage".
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
            // Order ids must be unique within the list, since LazyColumn rejects duplicate keys.
            items(list, key = { it.id }) { o ->
                Card {
                    Column(Modifier.padding(10.dp)) {
                        Row {
                            // Table 0 is shown as a dash.
                            val head = "#${o.id}  ·  ${if (o.table != 0) "Tisch ${o.table}" else "—"}  ·  ${o.waiter}"
                            Text(head, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text(euro(o.total), fontWeight = FontWeight.Bold)
                        }
                        val info = "${fmtTime(o.createdMin)} · ${o.payMethod.uppercase()} · Trinkg. ${euro(o.tip)}"
                        Text(info, color = Color.Gray)
                        o.items.forEach { Text("  ${it.count}× ${it.name}") }
                    }
                }
            }
        }
    }
}

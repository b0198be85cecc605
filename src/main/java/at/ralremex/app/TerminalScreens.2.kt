package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashMap
import java.util.TreeMap

private val RED = Color(0xFFC62828)
private val GREEN = Color(0xFF2E7D32)

@Composable
private fun OpenList(lic: License) {
    val scope = rememberCoroutineScope()
    // Rebuilt on every recomposition. The TreeMap keeps the sidebar sorted by article name, and
    // lines with the same name are summed: 2 and 3 "Bier" in two orders show as "5×".
    val agg = TreeMap<String, Int>()
    // One id per name, and the last line seen wins. The button for a name sends only that id.
    val ids = HashMap<String, String>()
    for (o in Term.orders) {
        // Only orders with status "open" or "printed" count, and only their unprinted lines.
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
                for ((name, q) in agg) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$q×", modifier = Modifier.width(44.dp),
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text(name, modifier = Modifier.weight(1f))
                    }
                    // The scope is remembered across recompositions, so the click handler can use
                    // it after this pass.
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
            LazyVerticalGrid(columns = GridCells.Adaptive(230.dp),
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = OpenListGridContent())
        }
    }
}

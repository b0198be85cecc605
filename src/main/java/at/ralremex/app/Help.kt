/*
 * Shows the help chapters from HelpContent in a scrolling list at most 720 dp wide, below a back
 * button to the modes screen and a search field. The query is trimmed and lowercased, then matched
 * as a substring of each chapter's lowercased text(). Chapters open or close on tap, tracked per
 * chapter number.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Benutzeranleitung: Kapitel auf einen Blick, per Suchfeld filterbar.
 */

@Composable
fun HelpScreen(state: AppState) {
    // The query survives recreation through rememberSaveable, but open uses plain remember, so
    // opened chapters reset then.
    var q by rememberSaveable { mutableStateOf("") }
    // Aufgeklappte Kapitel, nach Kapitelnummer
    val open = remember { androidx.compose.runtime.mutableStateMapOf<Int, Boolean>() }

    val ql = q.trim().lowercase()
    // For example, "  Code " becomes "code" and matches a chapter containing "Code"; a blank query
    // keeps every chapter.
    val list = if (ql.isEmpty()) HelpContent.chapters
    else HelpContent.chapters.filter { ql in it.text().lowercase() }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.widthIn(max = 720.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.screen = Screen.MODES }) { Text("aType Lobby") }
            Text("📖 Anleitung", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(
            value = q, onValueChange = { q = it },
            label = { Text("Suche (z. B. hoch, Code, Zeit)") },
            singleLine = true,
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        )
        // weight(1f) gives the list the height left below the header row and search field.
        LazyColumn(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().weight(1f).padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (list.isEmpty()) {
                item { Text("(keine Treffer)") }
            }
            // Keying by number keeps each item's identity while the filter changes; LazyColumn
            // rejects duplicate keys, so numbers must be unique.
            items(list, key = { it.number }) { c ->
                // Bei aktiver Suche sind alle Treffer aufgeklappt
                val expanded = ql.isNotEmpty() || open[c.number] == true
                Column(
                    Modifier.fillMaxWidth().clickable { open[c.number] = !(open[c.number] ?: false) },
                ) {
                    HelpChapterCard(expanded, c)
                }
            }
        }
    }
}

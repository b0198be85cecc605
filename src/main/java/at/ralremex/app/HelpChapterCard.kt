/*
 * Renders one help chapter as a collapsible body: a header row with the chapter number, title and
 * an up/down arrow, and, only when isOpen is true, the chapter intro, each section and then
 * problem/solution pairs. The caller owns the open/closed state; this code only reads it. Section
 * hints are passed to HelpHintContent, which draws them inside an orange card.
 */
package at.ralremex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it is only callable inside a Column; when isOpen is false nothing
 * but the header row is composed.
 */
@Composable
fun ColumnScope.HelpChapterCard(
    isOpen: Boolean,
    chapter: HelpChapter
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = chapter.number.toString(),
                modifier = Modifier.padding(end = 10.dp),
                color = Color(0xFF2563EB),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = chapter.title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF0F1B4D),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = if (isOpen) "\u25B2" else "\u25BC", color = Color.Gray)
        }
        if (isOpen) {
            // Null intro, title and hint fields are skipped entirely, so they leave no empty Text
            // and no extra 8dp gap.
            chapter.intro?.let {
                Text(it, color = Color(0xFF1F2937), fontSize = 14.sp)
            }
            // Each section renders in list order as title, intro, bullets, then hint; an empty
            // list adds nothing.
            for (section in chapter.sections) {
                section.title?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFF2563EB),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                section.intro?.let {
                    Text(it, color = Color(0xFF1F2937), fontSize = 14.sp)
                }
                for (bullet in section.bullets) {
                    Row(verticalAlignment = Alignment.Top) {
                        // The bullet sits in its own Text so wrapped bullet text stays indented
                        // beside it, with Alignment.Top pinning it to the first line.
                        Text("\u2022  ", fontSize = 14.sp)
                        Text(bullet, color = Color(0xFF1F2937), fontSize = 14.sp)
                    }
                }
                section.hint?.let {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED))
                    ) {
                        HelpHintContent(it)
                    }
                }
            }
            for (problem in chapter.problems) {
                // Wrapping each pair in a Column puts the 8dp spacing between pairs rather than
                // between a problem and its solution.
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    Text(
                        problem.problem,
                        color = Color(0xFF0F1B4D),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(problem.solution, color = Color(0xFF1F2937), fontSize = 14.sp)
                }
            }
        }
    }
}

/** Hinweis-Text im orangen Kasten eines Abschnitts. */
@Composable
private fun HelpHintContent(text: String) {
    Text("💡 $text", Modifier.padding(10.dp), color = Color(0xFF9A3412), fontSize = 13.sp)
}

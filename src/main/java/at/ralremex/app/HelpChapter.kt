/*
 * Holds one numbered help chapter with an optional intro, sections and symptom/solution pairs.
 * text() joins the title, intro, every section field and every problem into one space-separated
 * string for searching.
 */
package at.ralremex.app

class HelpChapter(
    val number: Int,
    val title: String,
    val intro: String? = null,
    val sections: List<HelpSection> = emptyList(),
    val problems: List<HelpProblem> = emptyList(),
) {
    // Suchbarer Gesamttext dieses Kapitels
    fun text(): String = buildString {
        append(title).append(' ').append(intro ?: "")
        // Missing section fields add empty strings, so the result can contain runs of spaces.
        sections.forEach { s ->
            append(' ').append(s.title ?: "").append(' ').append(s.intro ?: "")
                .append(' ').append(s.bullets.joinToString(" ")).append(' ').append(s.hint ?: "")
        }
        problems.forEach { p -> append(' ').append(p.problem).append(' ').append(p.solution) }
    }
}

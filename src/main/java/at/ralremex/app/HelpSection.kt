package at.ralremex.app

/**
 * All fields are optional; HelpChapter.text() turns any null into empty text.
 */
class HelpSection(val title: String? = null, val intro: String? = null, val bullets: List<String> = emptyList(), val hint: String? = null)

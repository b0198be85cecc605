/*
 * Optional title, body, bullets and note; body and note are read as intro and hint.
 */
package at.ralremex.app

class HelpSection(val title: String? = null, body: String? = null, val bullets: List<String> = emptyList(), note: String? = null) { val intro = body; val hint = note }

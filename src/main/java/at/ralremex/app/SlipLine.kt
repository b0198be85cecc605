/*
 * Holds one slip line as a count, a name and a note.
 */
package at.ralremex.app

data class SlipLine(val count: Int, val name: String, val note: String)

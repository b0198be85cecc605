package at.ralremex.app

/**
 * Eine gültige Zeile des CSV-Imports. [old] ist der passende vorhandene Artikel
 * (Kategorie + Name), [status] ist "new", "same" oder "upd".
 * Leere Pfand-, Limit- oder Verfügbar-Zellen sind null.
 */
class CsvRow(
    val line: Int,
    val cat: String,
    val name: String,
    val price: Double,
    val dep: Boolean?,
    val limit: Int?,
    val avail: Boolean?,
    val hasLimitCol: Boolean,
) {
    var old: MenuItem? = null
    var status: String = "new"
}

package at.ralremex.app

/**
 * „×“ an einer Warenkorb-Zeile: entfernt die ganze Zeile (Artikel + Verkauf/Rücknahme).
 */
internal class DeleteLine(private val line: KLine) : () -> Unit {
    override fun invoke() {
        Kasse.cart.removeAll { it.itemId == line.itemId && it.ret == line.ret }
    }
}

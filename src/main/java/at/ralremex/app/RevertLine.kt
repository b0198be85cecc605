package at.ralremex.app

/**
 * „−“ an einer Warenkorb-Zeile: nimmt ein Stück weg; bei Menge 1 fällt die Zeile weg.
 */
internal class RevertLine(private val line: KLine) : () -> Unit {
    override fun invoke() {
        Kasse.sub(line.itemId, line.ret)
    }
}

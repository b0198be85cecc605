package at.ralremex.app

/**
 * Koppelt ein gefundenes BLE-Gerät als Drucker; danach erscheint es in der Druckerliste mit
 * „Testbon“.
 */
class PrinterEntryPairAction(private val entry: ScanEntry) : () -> Unit {
    override fun invoke() {
        Printers.addBle(entry)
    }
}

/*
 * Wraps removing this one BLE printer from Printers as a no-argument callback.
 */
package at.ralremex.app

class RemovePrinterAction(private val printer: BlePrinter) : () -> Unit {
    override fun invoke() {
        Printers.removeBle(printer)
    }
}

/*
 * Click handler that removes its stored LAN printer via Printers.removeLan.
 */
package at.ralremex.app

/** Klick-Aktion für einen LAN-Entfernen-Button. */
internal class PrinterSetupRemoveLanAction(private val printer: LanPrinter) : () -> Unit {
    override fun invoke() { Printers.removeLan(printer) }
}

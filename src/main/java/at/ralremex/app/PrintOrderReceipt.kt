/*
 * Cash orders are titled by waiter, others by table; failed reprints set Adm.info.
 */
package at.ralremex.app

internal suspend fun printOrderReceipt(order: TOrder) {
    val title = if (order.cash) "KASSE ${order.waiter}" else "TISCH ${order.table}"
    val done = Kasse.reprint(order, title)
    Adm.info = if (done) "" else "Kein Gesamtbon-Drucker bereit."
}

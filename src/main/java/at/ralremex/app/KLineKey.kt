package at.ralremex.app

/**
 * Eine Warenkorb-Zeile ist durch Artikel und Rücknahme-Flag eindeutig (Kasse.add fasst sonst
 * zusammen), z. B. "a1b2|false" für den Verkauf und "a1b2|true" für die Rücknahme.
 */
internal object KLineKey : (KLine) -> Any {
    override fun invoke(it: KLine): Any {
        return "${it.itemId}|${it.ret}"
    }
}

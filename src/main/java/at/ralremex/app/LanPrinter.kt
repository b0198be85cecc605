package at.ralremex.app

// LAN-Drucker: Name für Anzeige, Adresse (IP oder Hostname) + Port zum Ansprechen.
data class LanPrinter(val id: String, val name: String, val host: String, val port: Int)

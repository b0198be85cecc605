package at.ralremex.app

// ---------------- Modelle ----------------

data class ScanEntry(val address: String, val name: String, val rssi: Int)

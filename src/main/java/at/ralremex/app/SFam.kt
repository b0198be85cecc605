package at.ralremex.app

data class SFam(val label: String, val tip: Double = 0.0, val paid: Boolean = false)

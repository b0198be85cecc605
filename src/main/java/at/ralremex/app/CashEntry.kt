package at.ralremex.app

/** Kassenbuch-Eintrag: Einsatz (Start) und der tatsächlich gezählte Bestand. */
data class CashEntry(val start: Double?, val counted: Double?)

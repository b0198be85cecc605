package at.ralremex.app

import java.util.Date

/** Ein Konto; offen, solange der Status nicht "settled" ist. */
data class TAccount(
    val id: String, val name: String, val type: String, val status: String,
    val createdBy: String, val limit: Double,
    val settledAt: Date?, val settledAmount: Double, val settledMethod: String,
    val settledBy: String, val settledNote: String,
) { val open: Boolean get() = status != "settled" }

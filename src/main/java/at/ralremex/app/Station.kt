/*
 * Describes a station with an optional printer id and its category set.
 */
package at.ralremex.app

data class Station(val id: String, val name: String, val printerId: String?,
                   val categories: Set<String>, val gesamtbon: Boolean = false)

/*
 * Labelled entry whose tip (from 0.0) and paid flag (from false) change in place.
 */
package at.ralremex.app

data class SFam(val label: String, var tip: Double = 0.0, var paid: Boolean = false)

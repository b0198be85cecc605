/*
 * Immutable license record: id, name, PIN, active flag and permitted mode names.
 */
package at.ralremex.app

data class License(
    val id: String,
    val name: String,
    val pin: String,
    val isActive: Boolean,
    val allowedModes: List<String>
)

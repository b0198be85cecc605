/*
 * Models one menu entry and decides whether it can be ordered now; isOrderable and
 * unavailableReason run the same checks in the same order, so the reason is null exactly when the
 * item is orderable.
 */
package at.ralremex.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class MenuItem(
    val id: String,
    val name: String,
    val price: Double,
    val category: String,
    val isAvailable: Boolean,
    val blockedUntil: Date?,
    val stockLimit: Int,
    val soldCount: Int,
    val hasDeposit: Boolean,
    val isBon: Boolean,
    val bonFor: String = "",
    val followUp: List<String> = emptyList()
) {
    /** null = unbegrenzt, sonst verbleibende Stück */
    val remaining: Int? get() = if (stockLimit > 0) maxOf(0, stockLimit - soldCount) else null

    val isOrderable: Boolean get() {
        val blocked = blockedUntil
        // A non-null blockedUntil overrides isAvailable: once that time has passed, the item
        // counts as available even when isAvailable is false.
        if (blocked != null) {
            if (Date().before(blocked)) return false
        } else if (!isAvailable) {
            return false
        }
        val rem = remaining
        return rem == null || rem > 0
    }

    val unavailableReason: String? get() {
        val blocked = blockedUntil
        if (blocked != null) {
            if (Date().before(blocked)) {
                // The hour and minute come from the JVM's default time zone.
                val time = SimpleDateFormat("HH:mm", Locale.GERMANY).format(blocked)
                return "Verfügbar ab $time"
            }
        } else if (!isAvailable) {
            return "Nicht verfügbar"
        }
        val rem = remaining
        // With stockLimit 10 and soldCount 12, remaining is 0, so this returns "Ausverkauft".
        if (rem != null && rem <= 0) {
            return "Ausverkauft"
        }
        return null
    }
}

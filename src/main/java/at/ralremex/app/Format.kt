/*
 * Formats money amounts and clock times as German display text, and holds two colour constants the
 * screens share.
 */
package at.ralremex.app

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Betrag als "€ 12,50". */
fun euro(v: Double) = "€ " + String.format(Locale.GERMANY, "%.2f", v)
/** Betrag mit Vorzeichen ("+€ 1,00", "−€ 1,00"), z.B. fuer Kassendifferenzen. */
fun sgn(v: Double) = (if (v < 0) "−" else "+") + euro(Math.abs(v))
/**
 * A null time shows a dash. Each call builds a new formatter.
 */
fun fmtTime(d: Date?) = if (d == null) "–" else SimpleDateFormat("HH:mm", Locale.GERMANY).format(d)

val ABLUE = Color(0xFF1565C0)
val APURPLE = Color(0xFF6A1B9A)

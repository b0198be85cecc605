/*
 * Turns dates, times and amounts into text with shared formatters, and quotes values for CSV
 * fields.
 */
package at.ralremex.app

import java.text.SimpleDateFormat
import java.util.Date

private val dD=SimpleDateFormat("dd.MM.yyyy",java.util.Locale.GERMANY); private val dT=SimpleDateFormat("HH:mm",java.util.Locale.GERMANY)
fun admD(d:Date)=dD.format(d); fun admT(d:Date)=dT.format(d)
/** Datum als "dd.MM.yyyy", z.B. für die Von/Bis-Knöpfe der Auswertung. */
fun Date.fmt()=admD(this)
/**
 * Always uses a decimal point with two places, so 3.456 gives "3.46".
 */
fun admNum(v:Double)=String.format(java.util.Locale.US,"%.2f",v)
/**
 * Doubles each inner quote, so a"b becomes "a""b".
 */
internal fun csvQ(s:String)="\"${s.replace("\"","\"\"")}\""

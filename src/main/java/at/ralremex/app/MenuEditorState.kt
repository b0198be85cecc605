package at.ralremex.app

import androidx.compose.runtime.MutableState

// Kleine Zustands-Helfer für Speisekarten-Editor und Artikel-Formular.
fun setClub(s: MutableState<String>, v: String) { s.value = v }
fun setFooter(s: MutableState<String>, v: String) { s.value = v }
fun getClub(s: MutableState<String>): String = s.value
fun getFooter(s: MutableState<String>): String = s.value
fun setDlg(s: MutableState<String>, v: String) { s.value = v }
fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setCsv(s: MutableState<CsvPlan?>, v: CsvPlan?) { s.value = v }
fun setBonFor(s: MutableState<String>, v: String) { s.value = v }
fun setIsBon(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setConfirmDel(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setFormErr(s: MutableState<String>, v: String) { s.value = v }
fun setDeposit(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/*
 * Renders the create/edit form for a menu item as a scrollable column. Every field value lives in
 * MutableState or SnapshotStateList holders passed in by the caller, and the form reads and writes
 * them directly. Toggles decide which sub-sections appear: the new-category field, the bon target
 * list, the follow-up checklist, the unlock timer and the quantity fields. The save button checks
 * name, price and category, then saves in the given coroutine scope and reports either success
 * through onDone with the resolved category or a failure text in err. Deletion only sets
 * confirmDel.
 */
package at.ralremex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Formular zum Anlegen/Bearbeiten eines Artikels (Inhalt der Karte)
@Composable
fun ColumnScope.ItemFormColumnContent(
    item: MenuItem?,
    name: MutableState<String>,
    price: MutableState<String>,
    cat: MutableState<String>,
    newCat: MutableState<String>,
    cats: List<String>,
    NEW_CAT: String,
    avail: MutableState<Boolean>,
    hasLimit: MutableState<Boolean>,
    limit: MutableState<String>,
    sold: MutableState<String>,
    deposit: MutableState<Boolean>,
    isBon: MutableState<Boolean>,
    bonFor: MutableState<String>,
    fuOn: MutableState<Boolean>,
    fu: SnapshotStateList<String>,
    useTimer: MutableState<Boolean>,
    minutes: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    license: License,
    onClose: () -> Unit,
    onDone: (String) -> Unit,
    confirmDel: MutableState<Boolean>,
    dec: KeyboardOptions,
    num: KeyboardOptions
) {
    // verticalScroll keeps the whole form reachable when the optional sections make it long, and
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        Modifier
            .padding(14.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title depends only on whether an existing item was passed: null means a new
            // item.
            Text(
                if (item == null) "Neuer Artikel" else "Artikel bearbeiten",
                Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            TextButton(onClick = onClose) { Text("✕", fontSize = 18.sp) }
        }
        OutlinedTextField(
            name.value,
            { name.value = it },
            label = { Text("Artikelname") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The price stays raw text here and is parsed only on save, where a comma is accepted as
        // the decimal separator.
        OutlinedTextField(
            price.value,
            { price.value = it },
            label = { Text("Preis (€)") },
            singleLine = true,
            keyboardOptions = dec,
            modifier = Modifier.fillMaxWidth()
        )
        // freie Kategorie: vorhandene antippbar ODER neu anlegen
            Text("Kategorie", fontWeight = FontWeight.SemiBold)
            // The category buttons scroll horizontally, so any number of categories fits in one
            // row.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                cats.forEach { c ->
                    if (c == cat.value) {
                        // The selected category is a filled button with a no-op click, and every
                        // other one is outlined and selects itself on tap.
                        Button(onClick = {}) { Text(c) }
                    } else {
                        OutlinedButton(onClick = { cat.value = c }) { Text(c) }
                    }
                }
                // Neu-Button (ausgewählt = zeigt Textfeld unten)
                if (cat.value == NEW_CAT) {
                    // NEW_CAT is a marker value in cat and not a real category; selecting it
                    // reveals the free-text field below.
                    Button(onClick = {}) { Text(NEW_CAT) }
                } else {
                    OutlinedButton(onClick = { cat.value = NEW_CAT }) { Text(NEW_CAT) }
                }
            }
            // newCat is editable only while the marker is selected, and its trimmed text becomes
            // the category at save time.
            if (cat.value == NEW_CAT) {
                OutlinedTextField(
                    newCat.value,
                    { newCat.value = it },
                    label = { Text("Neue Kategorie (z. B. Kuchen)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Text(
                "Kategorien sind frei wählbar (z. B. „Kuchen“, „Grill“).",
                fontSize = 12.sp,
                color = Color.Gray
            )

        ToggleRow("♻ Pfand-Artikel", deposit.value, ItemFormDepositToggle(deposit))
        Text(
            "Bei Pfand schlägt die Kasse die eingestellte Pfandhöhe automatisch auf.",
            fontSize = 12.sp,
            color = Color.Gray
        )

        // Artikelbon: wird wie ein Artikel verkauft + beim Bezahlen einlösbar
        // Switching the bon off drops the chosen target, so switching it on again starts with
        // nothing selected.
        ToggleRow("🎫 Ist ein Bon (Artikelbon)", isBon.value, ItemFormBonToggle(isBon, bonFor))
        // Selection is shown by comparing bonFor with each candidate id, so at most one radio
        // appears selected.
        if (isBon.value) {
            Text("Bon gilt für Artikel:", fontWeight = FontWeight.SemiBold)
            // Candidates exclude the item being edited and every item whose own bonFor is
            // non-empty, so a bon cannot point at another bon or at itself.
            Me.items.filter { it.id != item?.id && it.bonFor.isEmpty() }.forEach { t ->
                Row(
                    Modifier.clickable(onClick = ItemFormBonForPick(t, bonFor)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row and the radio use the same pick handler, so tapping either one
                    // selects the target.
                    RadioButton(bonFor.value == t.id, ItemFormBonForPick(t, bonFor))
                    Text(t.name)
                }
            }
            Text(
                "Der Bon wird wie ein normaler Artikel verkauft. Der Kellner löst ihn beim Bezahlen ein: der gewählte Artikel wird dann nicht mehr verrechnet.",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }

        // Folgeartikel-Vorschläge
        ToggleRow("➕ Folgeartikel vorschlagen", fuOn.value) {
            fuOn.value = it
            // Turning suggestions off empties fu immediately, so switching them on again starts
            // with nothing checked.
            if (!it) fu.clear()
        }
        if (fuOn.value) {
            Text(
                "Beim Antippen dieses Artikels schlägt die App diese Artikel vor (Menge trägt der Kellner ein).",
                fontSize = 12.sp,
                color = Color.Gray
            )
            // This uses the same candidate filter as the bon list: the item itself and bons cannot
            // be suggested.
            Me.items.filter { it.id != item?.id && it.bonFor.isEmpty() }.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking adds the id and unchecking removes it; the checkbox state comes
                    // from contains, so fu works as the set of chosen ids.
                    Checkbox(
                        fu.contains(t.id),
                        { c -> if (c) fu.add(t.id) else fu.remove(t.id) })
                    Text("${t.name}  (${t.category})")
                }
            }
        }
        // Verfügbarkeit sofort direkt einstellen (frei/gesperrt)
            val availTxt = if (avail.value) "✓ Verfügbar" else "✕ Gesperrt"
            // The label follows the state, showing the current availability instead of a fixed
            // caption.
            ToggleRow(availTxt, avail.value) {
                avail.value = it
                // Making the item available again turns the timer off, since the timer section
                // only applies while the item is blocked.
                if (it) useTimer.value = false
            }
            // Timer optional: nur wenn gesperrt
            if (!avail.value) {
                // The timer controls exist only while the item is blocked, and at save time
                // timerMinutes is forced to 0 unless the item is blocked and the timer is on.
                ToggleRow("⏱ Timer setzen", useTimer.value) { useTimer.value = it }
                if (useTimer.value) {
                    OutlinedTextField(
                        minutes.value,
                        { minutes.value = it },
                        label = { Text("Minuten") },
                        singleLine = true,
                        keyboardOptions = num,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Blank or non-numeric input counts as 0, which hides the preview. The release
                    // time is recomputed from the current clock on each recomposition, so 15
                    // minutes entered at 14:50 shows 15:05.
                    val mm = minutes.value.trim().toIntOrNull() ?: 0
                    if (mm > 0) {
                        Text(
                            "Freigabe um " + SimpleDateFormat("HH:mm", Locale.GERMANY)
                                .format(Date(System.currentTimeMillis() + mm * 60000L)) +
                                " Uhr – danach automatisch wieder verfügbar.",
                            color = ORANGE,
                            fontSize = 12.sp
                        )
                    }
                }
            }

        // Max-Verkäufe als Zahlenfelder (2 nebeneinander): wie viel frei / wie viel schon verkauft
            ToggleRow("🔢 Stückzahl begrenzen", hasLimit.value) { hasLimit.value = it }
            if (hasLimit.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(limit.value, { limit.value = it }, label = { Text("Wie viel frei") }, singleLine = true, keyboardOptions = num, modifier = Modifier.weight(1f))
                    OutlinedTextField(sold.value, { sold.value = it }, label = { Text("Schon verkauft") }, singleLine = true, keyboardOptions = num, modifier = Modifier.weight(1f))
                }
                // Both fields fall back to 0 when empty or not a number, and with a limit of 0 no
                // remaining-count text appears.
                val lim = limit.value.trim().toIntOrNull() ?: 0
                val sld = sold.value.trim().toIntOrNull() ?: 0
                if (lim > 0) {
                    // maxOf clamps oversold counts: limit 10 with sold 12 gives 0 and shows
                    // "Ausverkauft", while limit 10 with sold 3 shows 7 available.
                    val rem = maxOf(0, lim - sld)
                    Text(if (rem > 0) "Noch $rem verfügbar" else "Ausverkauft", color = if (rem > 0) GREEN else RED)
                }
                // Resetting clears the text, which is later saved as a sold count of 0.
                if (sld > 0) OutlinedButton(onClick = { sold.value = "" }) { Text("Verkaufs-Zähler zurücksetzen") }
            }

        // err holds either the validation message or the save failure text, and it is cleared
        // before each save attempt.
        if (err.value.isNotEmpty()) Text(err.value, color = RED)
        // On click the category is resolved first, taking the new-category text when the marker is
        // selected. The price is then parsed after replacing a comma with a dot, so "2,50" becomes
        // 2.5 and unparsable text becomes null and triggers the error.
        Button(
            onClick = {
                val finalCat = if (cat.value == NEW_CAT) newCat.value.trim() else cat.value
                val p = price.value.trim().replace(',', '.').toDoubleOrNull()
                if (name.value.isBlank() || p == null || finalCat.isEmpty()) {
                    err.value = "Name, Preis und Kategorie ausfüllen."
                } else {
                    err.value = ""
                    // busy disables this button and changes its label until the coroutine
                    // finishes, so a second save cannot start while one runs.
                    busy.value = true
                    scope.launch {
                        // These values are read when the coroutine runs. Switched-off sections are
                        // sent as neutral values: an empty bon target, an empty follow-up list,
                        // timer 0 and limit 0. The sold count is sent whatever the limit switch
                        // says.
                        val timerMinutes =
                            if (!avail.value && useTimer.value) minutes.value.trim().toIntOrNull() ?: 0 else 0
                        val saved = Me.saveItem(
                            license,
                            item,
                            name.value.trim(),
                            p,
                            finalCat,
                            deposit.value,
                            if (isBon.value) bonFor.value else "",
                            if (fuOn.value) fu.toList() else emptyList(),
                            avail.value,
                            timerMinutes,
                            if (hasLimit.value) limit.value.trim().toIntOrNull() ?: 0 else 0,
                            sold.value.trim().toIntOrNull() ?: 0
                        )
                        // busy is reset before branching, so the button works again after both
                        // success and failure.
                        busy.value = false
                        if (saved) onDone(finalCat) else err.value = "Speichern fehlgeschlagen."
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy.value) "Speichere…" else "Speichern") }
        // Deletion is offered only for existing items, and the click only sets confirmDel; nothing
        // is deleted here.
        if (item != null) {
            OutlinedButton(
                onClick = { confirmDel.value = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Artikel löschen", color = RED) }
        }
    }
}

// Schalterzeile im Formular: Beschriftung links, Schalter rechts; die ganze Zeile ist antippbar.
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the row passes the inverse of checked, while the Switch passes its own new value to
    // the same callback, so both routes toggle the same way.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

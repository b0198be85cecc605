/*
 * Shows one button per tab label in a horizontally scrollable row. The button whose index equals
 * Adm.tab is filled and the others are outlined, and clicking an outlined one stores its index in
 * Adm.tab.
 */
package at.ralremex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AuswertungTabs(tabs: List<String>) {
    // The selected button's click does nothing, and remember(i) reuses each outlined button's
    // click lambda across recompositions.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { tabs.forEachIndexed { i, l ->
        if (Adm.tab==i) { Button({ }) { Text(l) } } else OutlinedButton(remember(i) { { Adm.tab=i } }) { Text(l) }
    } }
}

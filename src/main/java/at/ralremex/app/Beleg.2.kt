package at.ralremex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Digitale Zahlungsbestätigung — kein Kassenbeleg im Sinne der Registrierkassenpflicht.
 */
@Composable
fun BelegDialog(lic: License, orderId: String, onClose: () -> Unit) {
    // A null split asks for the link to the whole order rather than one part.
    BelegDialogSplit(lic, orderId, null, onClose)
}

/**
 * Erzeugt den Beleg-Link (ganze Bestellung oder ein Teil der Aufteilung)
 * und zeigt QR-Code, Teilen und Kopieren; zum Schließen per OK.
 */
@Composable
fun BelegDialogSplit(lic: License, orderId: String, split: Int?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on orderId and split, so opening another order or part resets the link, the error and
    // the copy mark instead of showing stale values.
    var url by remember(orderId, split) { mutableStateOf<String?>(null) }
    var err by remember(orderId, split) { mutableStateOf("") }
    var copied by remember(orderId, split) { mutableStateOf(false) }
    // Restarts with the same keys. Any exception becomes the shown error, and a null message falls
    // back to "Fehler" so err is never left empty after a failure.
    LaunchedEffect(orderId, split) {
        try { url = Beleg.link(lic, orderId, split) } catch (e: Exception) { err = e.message ?: "Fehler" }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("🧾 Zahlungsbestätigung") },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
        text = {
            val u = url
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // The loading text shows only while there is neither a link nor an error.
                if (u == null && err.isEmpty()) Text("Lädt …")
                if (err.isNotEmpty()) Text(err, color = Color(0xFFC62828))
                // u is a local copy of url, so it can be smart-cast to non-null here.
                if (u != null) {
                    Text("Gast scannt den Code und sieht den Zettel am Handy.", color = Color.Gray, fontSize = 13.sp)
                    Image(Beleg.qr(u).asImageBitmap(), contentDescription = "QR-Code", modifier = Modifier.size(240.dp))
                    /* Link über das System-Teilen verschicken oder in die Zwischenablage kopieren. */
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, u)
                            }
                            ctx.startActivity(Intent.createChooser(send, null))
                        }) { Text("📤 Teilen") }
                        // Once set, copied stays true until orderId or split changes.
                        OutlinedButton(onClick = {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("Beleg", u))
                            copied = true
                        }) { Text(if (copied) "✓ Kopiert" else "📋 Link kopieren") }
                    }
                    Text("Zahlungsbestätigung, kein Beleg im Sinne der Registrierkassenpflicht.", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
    )
}

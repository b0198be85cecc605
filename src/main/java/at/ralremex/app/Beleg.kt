package at.ralremex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/**
 * Werkzeugkiste fürs Teilen des Kassa-Belegs: link() holt vom Server einen Beleg-Link
 * (orderId, optional split -> {url}), qr() rendert einen Text als QR-Code-Bitmap (ZXing QRCodeWriter).
 */
object Beleg {
    /** Link für den Beleg einer Bestellung (ohne Split; mit Split = Teil-Beleg). Mapt ApiError 404 sprechend. */
    suspend fun link(lic: License, orderId: String, split: Int? = null): String = try {
        // split is sent only when non-null; otherwise the request covers the whole order.
        val o = Api.request("POST", "/api/beleg/link", lic.pin, body = JSONObject().put("orderId", orderId).apply { if (split != null) put("split", split) })
        // A missing or empty url is treated as failure, so no empty link is returned.
        o.optString("url", "").takeIf { it.isNotEmpty() } ?: throw Exception("Kein Link erhalten")
    } catch (e: ApiError) {
        if (e.status == 404) throw Exception("Diese Bestellung ist noch nicht am Server angekommen. Bitte später im Archiv erneut öffnen.")
        throw e
    }

    /** QR-Bitmap (schwarz/weiß) für den Beleg-Link. */
    fun qr(text: String, px: Int = 480): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px)
        val w = m.width; val h = m.height
        val pix = IntArray(w * h)
        // BitMatrix is read as [x, y]; pixels go row by row, so the index is y * w + x.
        for (y in 0 until h) for (x in 0 until w) pix[y * w + x] = if (m[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pix, 0, w, 0, 0, w, h) }
    }
}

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
    // Read here and not only in the dialog's own content, so a link that comes while that content
    // is first composed still shows.
    val u = url
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("🧾 Zahlungsbestätigung") },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // The loading text shows only while there is neither a link nor an error.
                if (u == null && err.isEmpty()) Text("Lädt …")
                if (err.isNotEmpty()) Text(err, color = RED)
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

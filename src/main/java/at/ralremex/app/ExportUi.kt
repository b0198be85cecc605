/*
 * Shows a dialog that hands already produced bytes to the user in up to three ways: saving through
 * the system document picker, sharing via Export.share, and, for PDFs only, printing through the
 * platform print service. Every action writes its outcome into one remembered message state. An
 * empty message hides the status line. printPdf wraps the bytes in a print adapter and returns an
 * error text, or null once the print dialog has been started.
 */
package at.ralremex.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.FileOutputStream

/** Dialog: In Datei speichern (Storage-Framework) oder per Android-Teilen-Menü teilen. */
@Composable
fun ExportDialog(name: String, bytes: ByteArray, mime: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Each action overwrites this, so only the latest outcome is shown.
    val msg = remember { mutableStateOf("") }
    // The result callback gets null when the picker is cancelled, and the message then stays
    // unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime)
    ) { uri: Uri? ->
        if (uri != null) {
            msg.value = try {
                // The use block closes the stream even when write throws. Any exception becomes
                // the failure text, with an empty suffix when it has no message.
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                "✓ Gespeichert."
            } catch (e: Exception) {
                "Speichern fehlgeschlagen: ${e.message ?: ""}"
            }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Schließen") } },
        title = { Text(name, fontSize = 15.sp) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is passed to the picker as the suggested file name.
                Button(onClick = { launcher.launch(name) }, modifier = Modifier.fillMaxWidth()) {
                    Text("☁  In Drive / Dateien speichern …")
                }
                // A null result from share becomes "", which clears the status line.
                OutlinedButton(
                    onClick = { msg.value = Export.share(ctx, name, bytes, mime) ?: "" },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("↗  Teilen … (Signal, Mail, Drive …)") }
                // The check is an exact string match, so printing is offered only for the exact
                // type application/pdf.
                if (mime == "application/pdf") {
                    OutlinedButton(
                        onClick = { msg.value = printPdf(ctx, name, bytes) ?: "" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("🖨  Drucken …") }
                }
                if (msg.value.isNotEmpty()) {
                    // A leading check mark selects GREEN and any other text selects RED.
                    Text(
                        msg.value,
                        color = if (msg.value.startsWith("✓")) GREEN else RED,
                    )
                }
            }
        },
    )
}

/** Druckt die (schon erzeugten) PDF-Bytes über den Drucker-Dialog. */
fun printPdf(ctx: Context, name: String, bytes: ByteArray): String? =
    try {
        // If no print service is returned, the cast throws, and the outer catch turns that into an
        // error message.
        val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, attributes: PrintAttributes?,
                c: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?,
            ) {
                if (c?.isCanceled == true) { cb.onLayoutCancelled(); return }
                // The bytes never change, so every layout call reports the same document info,
                // whatever the attributes. No page count is set.
                cb.onLayoutFinished(
                    PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true,
                )
            }
            override fun onWrite(
                pages: Array<out PageRange>?, dest: ParcelFileDescriptor,
                c: CancellationSignal?, cb: WriteResultCallback,
            ) {
                try {
                    // Requested page ranges are ignored. The whole PDF is copied, which is why
                    // ALL_PAGES is reported.
                    FileOutputStream(dest.fileDescriptor).use { it.write(bytes) }
                    cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) { cb.onWriteFailed(e.message) }
            }
        }
        // Null attributes leave the print dialog at its defaults.
        pm.print(name, adapter, null)
        // Null only means the print dialog was started. The caller maps it to "", so no status is
        // shown.
        null
    } catch (e: Exception) {
        "Drucken nicht möglich: ${e.message ?: ""}"
    }

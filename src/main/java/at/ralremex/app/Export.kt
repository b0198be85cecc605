package at.ralremex.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Export-Dateien: CSV für Excel und Teilen über das Android-Teilen-Menü. */
object Export {
    /** UTF-8 mit BOM, damit Excel Umlaute und € richtig liest. */
    fun csvBytes(s: String): ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + s.toByteArray(Charsets.UTF_8)

    /**
     * Writes the bytes to cacheDir/export/name (see res/xml/file_paths.xml) and opens the share
     * menu for them. Null means the menu was opened; otherwise the error text.
     */
    fun share(ctx: Context, name: String, bytes: ByteArray, mime: String): String? =
        try {
            val dir = File(ctx.cacheDir, "export").apply { mkdirs() }
            val f = File(dir, name).apply { writeBytes(bytes) }
            val uri = FileProvider.getUriForFile(ctx, "at.ralremex.app.fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(Intent.createChooser(send, name))
            null
        } catch (e: Exception) {
            "Teilen nicht möglich: ${e.message ?: ""}"
        }
}

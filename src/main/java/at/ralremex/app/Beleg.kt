package at.ralremex.app

import android.graphics.Bitmap
import android.graphics.Color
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
        val o = Api.request("POST", "/api/beleg/link", lic.pin, body = JSONObject().put("orderId", orderId).apply { if (split != null) put("split", split) }) as JSONObject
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
        for (y in 0 until h) for (x in 0 until w) pix[y * w + x] = if (m[x, y]) Color.BLACK else Color.WHITE
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pix, 0, w, 0, 0, w, h) }
    }
}

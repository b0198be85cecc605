/*
 * Keeps a GATT link to one device address and sends byte payloads over it in 20-byte chunks. After
 * connect, the callback discovers services, picks a writable characteristic and sets connected.
 * While wanted stays true, each drop closes the link and schedules a reconnect. send runs one
 * caller at a time under the mutex and waits on the deferred that onCharacteristicWrite completes.
 */
package at.ralremex.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BLE-Verbindung zum Drucker per MAC-Adresse.
 * Schreibt auf die erste beschreibbare Characteristic in 20-Byte-Blöcken
 * und verbindet sich nach einem Abbruch automatisch neu, solange gewünscht.
 */
class BleLink(private val ctx: Context, val address: String) {
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Compose state; becomes true only after a writable characteristic is found.
     */
    var connected by mutableStateOf(false)

    /**
     * Cleared only by disconnect; while true, drops and failed connects schedule new attempts.
     */
    private var wanted = true
    private val mutex = Mutex()

    /**
     * Replaced by send before each acknowledged chunk and completed by onCharacteristicWrite.
     */
    private var ack: CompletableDeferred<Boolean>? = null

    private val handler = Handler(Looper.getMainLooper())

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) { g.discoverServices() }
            else {
                connected = false; writeChar = null
                try { g.close() } catch (e: Exception) {}
                // Clears the field only if it still holds this GATT, so a newer connection is
                // kept.
                if (gatt == g) gatt = null
                // Checked again when the retry fires, so it is skipped after disconnect or if a
                // link already exists.
                if (wanted) handler.postDelayed({ if (wanted && gatt == null) connect() }, 3000)
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            var char: BluetoothGattCharacteristic? = null
            // Stops at the first characteristic, in service order, with either write property.
            outer@ for (s in g.services) for (c in s.characteristics) {
                val p = c.properties
                if (p and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
                    || p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                ) { char = c; break@outer }
            }
            writeChar = char
            // With no match, send refuses because writeChar stays null.
            connected = char != null
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            ack?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    @SuppressLint("MissingPermission")
    fun connect() {
        wanted = true
        try {
            val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val dev = mgr.adapter.getRemoteDevice(address)
            gatt = dev.connectGatt(ctx, false, callback)
        } catch (e: Exception) {
            // If getting the device or starting the connection throws, it tries again after five
            // seconds.
            handler.postDelayed({ if (wanted && gatt == null) connect() }, 5000)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        wanted = false
        try { gatt?.disconnect(); gatt?.close() } catch (e: Exception) {}
        gatt = null; writeChar = null; connected = false
    }

    @SuppressLint("MissingPermission")
    suspend fun send(data: ByteArray): Boolean = mutex.withLock {
        val g = gatt ?: return@withLock false
        val c = writeChar ?: return@withLock false
        val useAck = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        c.writeType = if (useAck) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                      else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

        // For example, 45 bytes go out as chunks of 20, 20 and 5.
        val mtu = 20
        var off = 0
        while (off < data.size) {
            val end = minOf(off + mtu, data.size)
            c.value = data.copyOfRange(off, end)
            if (useAck) {
                // A new deferred is set before the write, so the callback completes this chunk's
                // deferred.
                val d = CompletableDeferred<Boolean>(); ack = d
                if (!g.writeCharacteristic(c)) return@withLock false
                // No callback within three seconds counts as failure and ends the whole send.
                val ok = withTimeoutOrNull(3000) { d.await() } ?: false
                if (!ok) return@withLock false
            } else {
                // Ohne Bestätigung: Schreiben wiederholen, solange der Stack noch belegt ist
                var tries = 0
                // Up to 50 attempts, 20 ms apart.
                while (tries < 50 && !g.writeCharacteristic(c)) {
                    delay(20); tries++
                }
                if (tries >= 50) return@withLock false
                // Pause between unacknowledged chunks.
                delay(25)
            }
            off = end
        }
        // Waits after the last chunk while still holding the mutex, which delays the next send
        // too.
        delay(1500)
        true
    }
}

/*
 * Runs as a started foreground service with an ongoing notification whose tap opens MainActivity.
 * While it runs, it holds a partial wake lock and a Wi-Fi lock. onStartCommand creates the channel
 * where the platform supports it, builds the notification and promotes the service to the
 * foreground. On the first start it also acquires both locks, and onDestroy releases them.
 * Subclasses change the channel, texts, notification id and lock tag by overriding the open
 * properties, which are read only inside onStartCommand.
 */
package at.ralremex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

open class HubService : Service() {
    // Kanal, Texte, Benachrichtigungs-Id und Lock-Name; der Notfallserver (EmergencyService) setzt eigene.
    protected open val channelId = "ralremex_hub"
    protected open val channelName = "Druckzentrale"
    protected open val title = "RalreMex Druckzentrale"
    protected open val text = "Bestellungen werden automatisch gedruckt"
    protected open val notificationId = 1
    protected open val lockTag = "ralremex:hub"

    // Locks halten: CPU UND Funk bleiben wach
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * The service is only started, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26, and re-creating an existing channel on
        // each start is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
        }
        // FLAG_IMMUTABLE only exists from API 23; older versions get no flags.
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        // The Builder constructor that takes a channel id is only available from API 26.
        val n = if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(this, channelId).setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentIntent(pi).setOngoing(true).build()
        else
            Notification.Builder(this).setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentIntent(pi).setOngoing(true).build()
        // Android 14+ verlangt den Dienst-Typ beim startForeground (specialUse)
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(notificationId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(notificationId, n)
        }
        // The null check stops repeated onStartCommand calls, such as sticky restarts or further
        // start requests, from creating and acquiring a second pair of locks.
        if (wake == null) {
            // PARTIAL_WAKE_LOCK: CPU bleibt wach, Display kann ausgehen.
            wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag)
            // Acquired without a timeout, so the lock is held until onDestroy releases it.
            wake?.acquire()
            wifi = (applicationContext.getSystemService(WIFI_SERVICE) as android.net.wifi.WifiManager).createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, lockTag)
            wifi?.acquire()
        }
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which is harmless here because the intent is never read.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Releasing a lock that is not held throws a RuntimeException. Each release is guarded
        // separately so the other lock and super.onDestroy still run.
        try { wake?.release() } catch (e: Exception) {}
        try { wifi?.release() } catch (e: Exception) {}
        wake = null; wifi = null
        super.onDestroy()
    }
}

package de.melvelio.playtube

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Vordergrunddienst, solange PcSession verbunden ist: nennt den gesteuerten PC und
 * was dort läuft, öffnet die Fernbedienung und bietet „Trennen“.
 *
 * Er liest PcSession im Takt von [REFRESH_MS], statt sich als Listener einzutragen:
 * so fragt PcSession im Hintergrund weiter im langsamen Takt ab.
 */
class PcRemoteService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val notifications get() = getSystemService(NotificationManager::class.java)
    private var shown: Pair<String, String>? = null

    private val refresh = object : Runnable {
        override fun run() {
            val content = content()
            if (content != shown) {
                shown = content
                notifications.notify(NOTIFICATION_ID, build(content))
            }
            main.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_pc_remote), NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, build(content()))
        main.post(refresh)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) PcSession.disconnect()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(refresh)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /** Titel und Text: welcher PC gesteuert wird und was dort läuft. */
    private fun content(): Pair<String, String> {
        val state = PcSession.state
        val text = when {
            PcSession.phase == PcSession.Phase.RECONNECTING -> getString(R.string.pc_reconnecting)
            state.title.isBlank() -> getString(R.string.pc_nothing_playing)
            state.subtitle.isBlank() -> state.title
            else -> "${state.title} – ${state.subtitle}"
        }
        return getString(R.string.pc_controlling, PcSession.device?.name.orEmpty()) to text
    }

    private fun build(content: Pair<String, String>): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, PcRemoteActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val disconnect = PendingIntent.getService(this, 1,
            Intent(this, PcRemoteService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pc_remote)
            .setContentTitle(content.first)
            .setContentText(content.second)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_close, getString(R.string.pc_disconnect), disconnect)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "pc_remote"
        const val NOTIFICATION_ID = 2
        const val ACTION_DISCONNECT = "de.melvelio.playtube.PC_DISCONNECT"
        private const val REFRESH_MS = 1_000L
    }
}

package de.melvelio.playtube

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Vordergrunddienst der Wiedergabe: zeigt, was PlaybackHub meldet, in einer
 * Medien-Benachrichtigung und gibt deren Tasten als [PlayerCommand] zurück.
 */
class PlaybackService : Service() {

    private val notifications get() = getSystemService(NotificationManager::class.java)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_playback), NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, build(PlaybackHub.nowPlaying))
        PlaybackHub.listener = { notifications.notify(NOTIFICATION_ID, build(it)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREVIOUS -> PlaybackHub.send(PlayerCommand.Previous)
            ACTION_PLAY_PAUSE -> PlaybackHub.send(PlayerCommand.PlayPause)
            ACTION_NEXT -> PlaybackHub.send(PlayerCommand.Next)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        PlaybackHub.listener = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun action(name: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        this, requestCode, Intent(this, PlaybackService::class.java).setAction(name),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun build(info: NowPlaying): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        if (!info.hasTrack) {
            return builder.setContentTitle(getString(R.string.notif_idle_title))
                .setContentText(getString(R.string.notif_idle_text)).build()
        }
        return builder.setContentTitle(info.title)
            .setContentText(info.artist)
            .addAction(R.drawable.ic_skip_previous, getString(R.string.action_previous),
                action(ACTION_PREVIOUS, 1))
            .addAction(
                if (info.playing) R.drawable.ic_pause else R.drawable.ic_play,
                getString(if (info.playing) R.string.action_pause else R.string.action_play),
                action(ACTION_PLAY_PAUSE, 2))
            .addAction(R.drawable.ic_skip_next, getString(R.string.action_next), action(ACTION_NEXT, 3))
            .build()
    }

    companion object {
        const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 1
        const val ACTION_PREVIOUS = "de.melvelio.playtube.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "de.melvelio.playtube.PLAY_PAUSE"
        const val ACTION_NEXT = "de.melvelio.playtube.NEXT"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }
    }
}

package de.melvelio.playtube

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.discord.socialsdk.DiscordSocialSdkInit

/**
 * Discord Rich Presence über den Discord Social SDK und die native
 * Bibliothek playtube_discord.
 *
 * Verhalten:
 *   - update() mit einem PresencePlan → Details, Status, Artwork und
 *     start/end-Zeitstempel an die native Seite geben.
 *   - update(null) → Presence löschen.
 *   - update() mit identischem Plan ist billig (vergleichswert).
 *   - shutdown() → native Seite beenden, Thread anhalten.
 *
 * Alle nativen Aufrufe laufen in einem einzigen Thread; alle
 * [CALLBACK_INTERVAL_MS] werden anstehende Rückrufe über
 * nativeRunCallbacks abgearbeitet.
 */
object DiscordPresence {

    private const val TAG = "DiscordPresence"
    private const val CALLBACK_INTERVAL_MS = 1000L

    private var handler: Handler? = null
    private var lastPlan: PresencePlan? = null

    /** Startet den Presence-Thread; weitere Aufrufe bleiben ohne Wirkung. */
    @Synchronized
    fun init(activity: Activity) {
        // init() returns early when the library load failed, leaving handler null, so a later call
        // tries again.
        if (handler != null) return
        // Fehlt die native Bibliothek, bleibt die Presence aus und die App startfähig
        try {
            DiscordSocialSdkInit.setEngineActivity(activity)
            System.loadLibrary("playtube_discord")
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "Native Bibliothek fehlt - keine Discord-Presence", e)
            return
        }
        val thread = HandlerThread("discord-presence").apply { start() }
        val h = Handler(thread.looper)
        handler = h
        h.post {
            // This is queued before the callback loop, so init runs before the first
            // nativeRunCallbacks.
            nativeInit(applicationId = BuildConfig.DISCORD_APPLICATION_ID)
            // The runnable schedules itself again each time. quitSafely drops the pending delayed
            // run.
            h.post(object : Runnable {
                override fun run() {
                    nativeRunCallbacks()
                    h.postDelayed(this, CALLBACK_INTERVAL_MS)
                }
            })
        }
    }

    /** Wiederholtes update() mit demselben Plan ist eine No-Op. */
    @Synchronized
    fun update(plan: PresencePlan?) {
        val h = handler ?: return
        // This avoids clearing again when nothing is shown.
        if (plan == null && lastPlan == null) return
        if (plan != null && plan.sameAs(lastPlan)) return
        // Recorded under the lock before posting, so comparisons follow the order of calls.
        lastPlan = plan
        h.post {
            if (plan == null) {
                nativeClear()
                return@post
            }
            nativeUpdate(
                details = plan.details,
                state = plan.state,
                artworkUrl = plan.artworkUrl,
                startMs = plan.startMs,
                endMs = plan.endMs,
            )
        }
    }

    /** Beendet die Presence und den Thread. */
    @Synchronized
    fun shutdown() {
        val h = handler ?: return
        // Cleared first, so calls that come after this return straight away instead of posting to
        // a stopping looper.
        handler = null
        lastPlan = null
        h.post {
            nativeShutdown()
            // Messages that are already due still run first. Delayed callback runs are dropped.
            h.looper.quitSafely()
        }
    }

    // ---- native ----

    private external fun nativeInit(applicationId: Long)
    private external fun nativeClear()
    private external fun nativeShutdown()
    private external fun nativeUpdate(
        details: String,
        state: String,
        artworkUrl: String,
        startMs: Long,
        endMs: Long,
    )

    // Arbeitet anstehende SDK-Rückrufe ab; läuft im Takt von CALLBACK_INTERVAL_MS
    private external fun nativeRunCallbacks()
}

package de.melvelio.playtube

/**
 * Auto-pause after a while. Two modes: count down a number of
 * [minutes], or stop at the **end of the current track** — the
 * second mode watches for the track id changing rather than a clock.
 *
 * Near the deadline the output is faded over the last [FADE_MS].
 */
class SleepTimer private constructor(
    private val deadlineMs: Long?,
    private var track: String?,
) {
    /** What the player should do with its output for the next
     * stretch of time. */
    sealed class Step {
        /** Scale the output by [factor], which falls from `1.0`
         * towards `0.0` as the deadline nears. */
        data class Fade(val factor: Double) : Step()

        /**
         * Keep playing at full output.
         */
        object Wait : Step()

        /** Stop playback. */
        object Stop : Step()
    }

    /** Seconds left, rounded up. `-1` for "end of track", which has
     * no clock. */
    fun remainingSeconds(nowMs: Long): Long {
        val deadline = deadlineMs ?: return -1
        // Partial seconds count as whole ones: 1 ms left shows 1, 1,001 ms shows 2, a passed
        // deadline shows 0.
        return ((deadline - nowMs).coerceAtLeast(0L) + 999) / 1000
    }

    /** Advance to [nowMs], looking at what is playing now. It decides,
     * the caller acts. In end-of-track mode the first track seen is
     * remembered. */
    fun tick(nowMs: Long, currentTrack: String?): Step {
        val deadline = deadlineMs
        if (deadline == null) {
            // No clock: the current track is what we run out of.
            // Only a *change* counts — nothing playing yet isn't
            // "the end" either.
            val seen = track
            return when {
                // A missing track waits even after one was seen, so a gap between tracks never
                // stops playback.
                currentTrack == null -> Step.Wait
                seen == null -> {
                    // Remember the first track seen.
                    track = currentTrack
                    Step.Wait
                }
                seen != currentTrack -> Step.Stop
                else -> Step.Wait
            }
        }
        val remaining = deadline - nowMs
        return when {
            remaining <= 0L -> Step.Stop
            // Linear: 7,500 ms left gives 0.5; exactly FADE_MS left gives 1.0.
            remaining <= FADE_MS -> Step.Fade(remaining.toDouble() / FADE_MS)
            else -> Step.Wait
        }
    }

    /**
     * True only in end-of-track mode, which has no deadline.
     */
    val endOfTrack: Boolean get() = deadlineMs == null

    companion object {
        /** Presets offered, in minutes. */
        val CHOICES = listOf(15, 30, 45, 60, 90, 120)

        const val FADE_MS = 15_000L

        /** The longest a timer may run, in minutes. */
        const val MAX_MINUTES = 24 * 60

        fun minutes(minutes: Int, nowMs: Long): SleepTimer =
            SleepTimer(nowMs + minutes.coerceIn(1, MAX_MINUTES) * 60_000L, null)

        fun endOfTrack(currentTrack: String?): SleepTimer = SleepTimer(null, currentTrack)

        fun format(seconds: Long): String {
            val s = seconds.coerceAtLeast(0L)
            val h = s / 3600
            val m = (s % 3600) / 60
            val sec = s % 60
            // 3,725 s gives "1:02:05", 65 s gives "1:05".
            return if (h > 0) String.format("%d:%02d:%02d", h, m, sec)
            else String.format("%d:%02d", m, sec)
        }
    }
}

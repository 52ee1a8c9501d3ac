package de.melvelio.playtube

import kotlin.math.abs

/** Was die Discord-Presence zeigt: Titel, Interpret, Cover und Start/Ende in Epoch-Millis. */
data class PresencePlan(
    val details: String,
    val state: String,
    val artworkUrl: String,
    val startMs: Long,
    /** 0 = Länge unbekannt. */
    val endMs: Long,
) {
    /** Gleicher Titel und Zeiten, die nur um das Rauschen der Probe abweichen: nichts Neues. */
    fun sameAs(other: PresencePlan?): Boolean = other != null &&
        details == other.details && state == other.state && artworkUrl == other.artworkUrl &&
        abs(startMs - other.startMs) < CLOCK_SLACK_MS && abs(endMs - other.endMs) < CLOCK_SLACK_MS

    companion object {
        /** Abweichung von Start oder Ende, die noch als derselbe Stand zählt (kein Sprung). */
        const val CLOCK_SLACK_MS = 2_000L

        /** Plan für das, was gerade spielt; pausiert oder ohne Titel → null. */
        fun from(info: NowPlaying, nowMs: Long): PresencePlan? {
            if (!info.playing || !info.hasTrack) return null
            val start = nowMs - info.positionMs
            return PresencePlan(info.title, info.artist, info.artworkUrl.orEmpty(), start,
                if (info.durationMs > 0) start + info.durationMs else 0L)
        }
    }
}

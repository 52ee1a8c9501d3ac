package de.melvelio.playtube

/**
 * Ein gehörter Titel des App-Verlaufs.
 */
data class HistoryEntry(
    val videoId: String,
    val title: String,
    val artist: String,
    val artwork: String?,
    /** Epoch-Millis. 0 = ohne Zeitstempel. */
    val playedAt: Long,
    /** Gehörte Sekunden. */
    val listened: Int,
)

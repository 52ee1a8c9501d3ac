package de.melvelio.playtube

/** A row of the play queue. */
data class QueueItem(
    val title: String,
    val subtitle: String,
    val thumbnail: String,
    val current: Boolean,
)

package de.melvelio.playtube

/** Immutabler Schnappschuss des PC-Players. */
data class PcState(
    val activeTab: String, val visibleTab: String, val title: String, val subtitle: String,
    val thumbnail: String, val playing: Boolean, val position: Double, val duration: Double,
    val volume: Int, val liked: Boolean,
    val repeatMode: String = "",
    val sleepTimer: Long? = null,
) { companion object { val EMPTY = PcState("music", "music", "", "", "", false, 0.0, 0.0, 100, false) } }

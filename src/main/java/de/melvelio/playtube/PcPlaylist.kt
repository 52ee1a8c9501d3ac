package de.melvelio.playtube

/** A playlist of the desktop player. */
data class PcPlaylist(val id: String, val title: String)

package de.melvelio.playtube

/**
 * Prozessweiter Vermittler: hält den aktuellen Wiedergabezustand, meldet ihn
 * dem Listener und reicht Befehle an den Command-Handler durch.
 */
object PlaybackHub {

    var nowPlaying: NowPlaying = NowPlaying.EMPTY
        private set

    var commandHandler: ((PlayerCommand) -> Unit)? = null

    var listener: ((NowPlaying) -> Unit)? = null

    fun publish(info: NowPlaying) {
        // The value is stored before notifying, so a listener that reads nowPlaying sees the new
        // value.
        nowPlaying = info
        listener?.invoke(info)
    }

    /**
     * Without a handler, the command is dropped.
     */
    fun send(command: PlayerCommand) { commandHandler?.invoke(command) }
}

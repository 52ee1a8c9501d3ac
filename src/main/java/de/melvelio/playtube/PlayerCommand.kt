package de.melvelio.playtube

/** Befehle an den Player der Seite, aus Benachrichtigung, Jam und App. */
sealed class PlayerCommand {
    object PlayPause : PlayerCommand()
    object Play : PlayerCommand()
    object Pause : PlayerCommand()
    object Next : PlayerCommand()
    object Previous : PlayerCommand()
    object Like : PlayerCommand()
    data class SeekTo(val positionMs: Long) : PlayerCommand()
}

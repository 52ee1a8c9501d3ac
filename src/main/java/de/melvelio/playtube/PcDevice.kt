package de.melvelio.playtube

/** A desktop device reachable at host and port. */
data class PcDevice(
    val name: String,
    val host: String,
    val port: Int = 47811,
)

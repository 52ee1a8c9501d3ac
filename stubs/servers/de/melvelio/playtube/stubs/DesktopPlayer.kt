/*
 * Stand-in for the desktop player that the PC remote controls, which these machines don't have.
 * It speaks PcRemote's protocol (one JSON object a line over TCP on port 47811), answers
 * discovery datagrams on the same port, shows a pairing code ([pairingCode]), hands out and
 * checks tokens, and keeps a small player whose state the commands really change.
 */
package de.melvelio.playtube.stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class DesktopPlayer(
    val name: String = "Wohnzimmer-PC",
    val port: Int = 47811,
    /** Commands this desktop does not know yet, as an older version would. */
    private val missing: Set<String> = emptySet(),
) {
    private class Song(val videoId: String, val title: String, val artist: String) {
        val thumbnail get() = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"
    }

    private val random = SecureRandom()
    /** The code the desktop shows for pairing. */
    val pairingCode: String = (1..6).map { random.nextInt(10) }.joinToString("")
    private val tokens = mutableSetOf<String>()
    private val clients = CopyOnWriteArrayList<Socket>()
    private lateinit var server: ServerSocket
    private lateinit var discovery: DatagramSocket
    private var threads = emptyList<Thread>()

    private val playlists = linkedMapOf(
        "PL-morning" to ("Morgenmusik" to listOf(
            Song("fJ9rUzIMcZQ", "Bohemian Rhapsody", "Queen"),
            Song("hTWKbfoikeg", "Smells Like Teen Spirit", "Nirvana"))),
        "PL-party" to ("Party" to listOf(
            Song("kJQP7kiw5Fk", "Despacito", "Luis Fonsi"),
            Song("9bZkp7q19f0", "Gangnam Style", "PSY"),
            Song("YQHsXMglC9A", "Hello", "Adele"))),
    )
    private var queue = playlists.getValue("PL-morning").second
    private var index = 0
    private var playing = false
    private var position = 0.0
    private var since = System.currentTimeMillis()
    private val duration = 240.0
    private var volume = 70
    private val liked = mutableSetOf<String>()
    private var repeat = "NONE"
    private var tab = "music"
    /** Sleep timer: deadline in ms, -1 for end of track, null for off. */
    private var sleep: Long? = null
    private val history = mutableListOf<Pair<Song, Long>>()

    fun start(): DesktopPlayer {
        val loopback = InetAddress.getByName("127.0.0.1")
        server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, port)) }
        discovery = DatagramSocket(InetSocketAddress(loopback, port))
        threads = listOf(Thread({ acceptLoop() }, "desktop-accept"), Thread({ discoveryLoop() }, "desktop-discovery"))
        threads.forEach { it.isDaemon = true; it.start() }
        return this
    }

    /** Stops listening and drops every connection, as a desktop that goes away. */
    fun stop() {
        runCatching { server.close() }
        runCatching { discovery.close() }
        // The ports are free only once the threads blocked in accept() and receive() have left them.
        threads.forEach { it.join(2_000) }
        clients.forEach { runCatching { it.close() } }
    }

    /** Forgets every token it handed out, as after a reinstall. */
    @Synchronized
    fun forgetTokens() = tokens.clear()

    private fun discoveryLoop() {
        val buffer = ByteArray(1024)
        while (!discovery.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                discovery.receive(packet)
            } catch (_: IOException) {
                return
            }
            val ask = runCatching { JSONObject(String(packet.data, 0, packet.length)) }.getOrNull()
            if (ask?.optString("t") != "discover") continue
            val answer = JSONObject().put("name", name).put("port", port).toString().toByteArray()
            runCatching { discovery.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            clients += socket
            Thread({ serve(socket) }, "desktop-client").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        var authorized = false
        try {
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            while (true) {
                val line = reader.readLine() ?: break
                val request = runCatching { JSONObject(line) }.getOrNull() ?: JSONObject()
                val reply = synchronized(this) {
                    val command = request.optString("cmd")
                    when {
                        command == "pair" -> if (request.optString("code") == pairingCode) {
                            authorized = true
                            val token = (1..24).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
                            tokens += token
                            ok().put("token", token).put("name", name)
                        } else error("Falscher Code")
                        command == "hello" -> if (request.optString("token") in tokens) {
                            authorized = true
                            ok().put("name", name)
                        } else error("Unbekanntes Gerät – bitte neu koppeln")
                        !authorized -> error("Nicht gekoppelt")
                        command in missing -> error("unknown command: $command")
                        else -> handle(command, request)
                    }
                }
                writer.write(reply.toString())
                writer.write("\n")
                writer.flush()
            }
        } catch (_: IOException) {
        } finally {
            clients -= socket
            runCatching { socket.close() }
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun error(message: String) = JSONObject().put("ok", false).put("error", message)

    /**
     * Plays on up to now: at a song's end the next one follows the repeat mode, and the sleep
     * timer pauses at its deadline (or, set to end of track, at the song's end) and goes off.
     */
    private fun positionNow(): Double {
        val now = System.currentTimeMillis()
        val deadline = sleep?.takeIf { it >= 0 && it <= now }
        val until = deadline ?: now
        while (playing) {
            val end = since + ((duration - position) * 1000).toLong()
            if (end > until) {
                position += (until - since) / 1000.0
                break
            }
            since = end
            val next = when {
                repeat == "ONE" -> index
                index + 1 < queue.size -> index + 1
                repeat == "ALL" -> 0
                else -> -1
            }
            if (sleep == -1L || next < 0) {
                position = duration
                playing = false
                if (sleep == -1L) sleep = null
            } else play(next, end)
        }
        if (deadline != null) {
            playing = false
            sleep = null
        }
        since = now
        return position
    }

    private fun play(at: Int, now: Long = System.currentTimeMillis()) {
        index = at.coerceIn(0, queue.size - 1)
        position = 0.0
        since = now
        playing = true
        history += queue[index] to now / 1000
    }

    private fun handle(command: String, request: JSONObject): JSONObject {
        val value = request.optDouble("value", 0.0)
        positionNow()
        when (command) {
            "status" -> return ok().put("state", JSONObject()
                .put("activeTab", tab).put("visibleTab", tab)
                .put("title", queue[index].title).put("subtitle", queue[index].artist)
                .put("thumbnail", queue[index].thumbnail).put("playing", playing).put("position", position)
                .put("duration", duration).put("volume", volume)
                .put("liked", queue[index].videoId in liked).put("repeatMode", repeat)
                .put("sleepTimer", sleep?.let { if (it < 0) -1 else (it - System.currentTimeMillis()) / 1000 }
                    ?: JSONObject.NULL))
            "play_pause" -> playing = !playing
            "next" -> play((index + 1) % queue.size)
            "previous" -> if (position > 3) position = 0.0 else play((index - 1 + queue.size) % queue.size)
            "shuffle" -> {
                queue = listOf(queue[index]) + queue.filterIndexed { i, _ -> i != index }.shuffled(random)
                index = 0
            }
            "repeat" -> repeat = when (repeat) { "NONE" -> "ALL"; "ALL" -> "ONE"; else -> "NONE" }
            "like" -> queue[index].videoId.let { if (!liked.remove(it)) liked += it }
            "switch_tab" -> tab = request.optString("target", tab)
            "seek" -> position = (position + value).coerceIn(0.0, duration)
            "set_volume" -> volume = value.toInt().coerceIn(0, 100)
            "play_queue_item" -> play(value.toInt())
            "play_playlist" -> {
                queue = playlists[request.optString("playlist")]?.second ?: return error("Playlist unbekannt")
                play(0)
            }
            "play_video" -> {
                val id = request.optString("video")
                val song = history.map { it.first }.firstOrNull { it.videoId == id } ?: Song(id, id, "")
                queue = listOf(song)
                play(0)
            }
            "sleep_timer" -> sleep = when {
                value < 0 -> -1L
                value == 0.0 -> null
                else -> System.currentTimeMillis() + (value * 60_000).toLong()
            }
            "queue" -> return ok().put("items", JSONArray().apply {
                queue.forEachIndexed { i, song ->
                    put(JSONObject().put("title", song.title).put("subtitle", song.artist)
                        .put("thumbnail", song.thumbnail).put("current", i == index))
                }
            })
            "list_playlists" -> return ok().put("playlists", JSONArray().apply {
                playlists.forEach { (id, list) -> put(JSONObject().put("id", id).put("title", list.first)) }
            })
            "history" -> return ok().put("history", JSONArray().apply {
                history.takeLast(value.toInt().coerceAtLeast(1)).asReversed().forEach { (song, at) ->
                    put(JSONObject().put("videoId", song.videoId).put("title", song.title)
                        .put("artist", song.artist).put("thumbnail", song.thumbnail).put("playedAt", at).put("listened", 30))
                }
            })
            else -> return error("unknown command: $command")
        }
        return ok()
    }
}

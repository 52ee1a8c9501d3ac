package de.melvelio.playtube

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import org.json.JSONException
import org.json.JSONObject

/**
 * Protokoll zum Desktop-Player (TCP, Port [PcDevice.port]): je Zeile ein JSON-Objekt.
 *
 * Anfrage: `{"cmd":"status", ...Felder}`. Antwort: `{"ok":true, ...}` oder
 * `{"ok":false,"error":"Meldung"}`; ein unbekannter Befehl antwortet mit
 * `"unknown command: <cmd>"`. Das erste Kommando einer Verbindung ist `pair`
 * (code, device → token, name) oder `hello` (token → name).
 *
 * Suche: ein UDP-Datagramm `{"t":"discover"}` an [discoveryAddress]:[DISCOVERY_PORT];
 * Desktops antworten mit `{"name":"…","port":47811}`.
 */
object PcRemote {
    const val DISCOVERY_PORT = 47811
    private const val CONNECT_TIMEOUT_MS = 4_000
    private const val READ_TIMEOUT_MS = 8_000
    private const val DISCOVERY_WAIT_MS = 1_500

    /** Ziel der Suche: Broadcast im LAN; Läufe und Tests setzen 127.0.0.1. */
    @Volatile
    var discoveryAddress = "255.255.255.255"

    /** Der Desktop hat die Anfrage abgelehnt; die Verbindung selbst steht noch. */
    class RemoteException(message: String) : IOException(message)

    class Connection private constructor(private val socket: Socket) {
        private val reader: BufferedReader = socket.getInputStream().bufferedReader()
        private val writer: BufferedWriter = socket.getOutputStream().bufferedWriter()

        /** Sendet [command] mit den Feldern aus [fill] und liefert die Antwort. */
        fun request(command: String, fill: JSONObject.() -> Unit = {}): JSONObject {
            writer.write(JSONObject().put("cmd", command).apply(fill).toString())
            writer.write("\n")
            writer.flush()
            val line = reader.readLine() ?: throw IOException("Verbindung vom PC getrennt")
            val reply = try {
                JSONObject(line)
            } catch (e: JSONException) {
                throw IOException("Unlesbare Antwort vom PC")
            }
            if (!reply.optBoolean("ok")) throw RemoteException(reply.optString("error", "Fehler"))
            return reply
        }

        fun close() {
            runCatching { socket.close() }
        }

        companion object {
            fun open(device: PcDevice): Connection {
                val socket = Socket()
                try {
                    socket.connect(InetSocketAddress(device.host, device.port), CONNECT_TIMEOUT_MS)
                    socket.soTimeout = READ_TIMEOUT_MS
                } catch (e: IOException) {
                    socket.close()
                    throw e
                }
                return Connection(socket)
            }
        }
    }

    /** Statusantwort → Zustand; ohne `state`-Objekt null. */
    fun parseState(reply: JSONObject): PcState? {
        val s = reply.optJSONObject("state") ?: return null
        val active = s.optString("activeTab", "music")
        return PcState(
            activeTab = active,
            visibleTab = s.optString("visibleTab", active),
            title = s.optString("title"),
            subtitle = s.optString("subtitle"),
            thumbnail = s.optString("thumbnail"),
            playing = s.optBoolean("playing"),
            position = s.optDouble("position", 0.0).takeIf { it.isFinite() } ?: 0.0,
            duration = s.optDouble("duration", 0.0).takeIf { it.isFinite() } ?: 0.0,
            volume = s.optInt("volume", 100).coerceIn(0, 100),
            liked = s.optBoolean("liked"),
            repeatMode = s.optString("repeatMode"),
            // Sekunden bis zum Schlaf-Timer, -1 = Titelende, fehlt = kein Timer.
            sleepTimer = if (s.isNull("sleepTimer")) null else s.optLong("sleepTimer"),
        )
    }

    fun parseQueue(reply: JSONObject): List<QueueItem> {
        val items = reply.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { i ->
            items.optJSONObject(i)?.let {
                QueueItem(it.optString("title"), it.optString("subtitle"),
                    it.optString("thumbnail"), it.optBoolean("current"))
            }
        }
    }

    fun parsePlaylists(reply: JSONObject): List<PcPlaylist> {
        val items = reply.optJSONArray("playlists") ?: return emptyList()
        return (0 until items.length()).mapNotNull { i ->
            val o = items.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").ifBlank { return@mapNotNull null }
            PcPlaylist(id, o.optString("title").ifBlank { id })
        }
    }

    fun formatTime(seconds: Double): String = JamSync.formatTime(seconds)

    /** Antwort eines Desktops, der den Befehl nicht kennt (ältere Version). */
    fun isUnknownCommand(message: String?): Boolean =
        message?.contains("unknown command", ignoreCase = true) == true

    /** Sucht Desktops im Netz; blockiert etwa [DISCOVERY_WAIT_MS]. */
    fun discover(): List<PcDevice> {
        val found = LinkedHashMap<String, PcDevice>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 300
                val ask = JSONObject().put("t", "discover").toString().toByteArray()
                socket.send(DatagramPacket(ask, ask.size,
                    InetAddress.getByName(discoveryAddress), DISCOVERY_PORT))
                val until = System.currentTimeMillis() + DISCOVERY_WAIT_MS
                val buffer = ByteArray(2048)
                while (System.currentTimeMillis() < until) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val reply = runCatching {
                        JSONObject(String(packet.data, 0, packet.length))
                    }.getOrNull() ?: continue
                    val host = packet.address.hostAddress ?: continue
                    found[host] = PcDevice(reply.optString("name").ifBlank { host }, host,
                        reply.optInt("port", DISCOVERY_PORT))
                }
            }
        } catch (e: IOException) {
            Diagnostics.line("pc: Suche fehlgeschlagen: $e")
        }
        return found.values.toList()
    }
}

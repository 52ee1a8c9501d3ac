package de.melvelio.playtube

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Die laufende Jam-Session dieses Geräts: Live-Verbindung zum Sync-Server über den
 * /api/jam/ws-Socket (JSON-Frames mit Feld `t`), der letzte Session-Stand und die
 * Abstimmung des Players der Seite mit der Session (über JamSync).
 *
 * Frames an den Server: create, join, add, remove, playNow, play, pause, next, previous,
 * seek, pick, ended, cantPlay, kick, makeHost, allControl, end, leave, search, clock.
 * Vom Server: state, clock, results, added, error, ended.
 */
internal object JamHub {
    /** Sync-Server (Jam und Freunde); Läufe und Tests zeigen ihn auf den Stand-in. */
    var server: String = BuildConfig.JAM_SERVER

    val listeners = linkedSetOf<() -> Unit>()
    private fun notifyListeners() { listeners.toList().forEach { it.invoke() } }

    /** Session-Stand; null außerhalb eines Jams. */
    var state: JamSync.State? = null
        private set
    val code: String? get() = state?.code
    /** Letzte Meldung zur Session (darf leer sein). */
    var message: String = ""
        private set
    var results: List<JamSync.Item> = emptyList()
        private set

    /** Was die Seite gerade spielt (aus der Probe von MainActivity). */
    data class PageVideo(val videoId: String, val title: String, val artist: String)
    @Volatile private var page: PageVideo? = null
    val pageVideo: PageVideo? get() = page
    fun setPageVideo(video: PageVideo?) { page = video }

    /** Was MainActivity mit der Seite tun soll: optional laden, dann die Skripte. */
    data class Actions(val loadUrl: String?, val scripts: List<String>)

    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var socket: WebSocket? = null
    /** Frame, mit dem der Socket die Session (wieder) betritt; null = kein Jam gewünscht. */
    private var hello: JSONObject? = null
    /** Wird nach dem ersten Stand einer neu gestarteten Session gesendet. */
    private var pendingAdd: JSONObject? = null
    private var reconnectDelay = 2000L
    private var reconnecting = false
    private val clock = JamSync.Clock()
    private var lastClockSample = 0L

    // Abstimmung mit der Seite
    private var baseline: String? = null
    private var firstSync = true
    private var endedItem: String? = null
    private var reportedCantPlay = false
    /** Die eigene Seite kann das aktuelle Stück nicht abspielen. */
    var cantPlayHere = false
        private set

    private fun prefs(): SharedPreferences =
        appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun str(id: Int, vararg args: Any): String = appContext!!.getString(id, *args)

    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
    }

    fun savedName(): String = prefs().getString(KEY_NAME, "") ?: ""

    /** Neue Session starten; [add] ist ein add-Frame für das erste Stück. */
    fun start(name: String, add: JSONObject?) {
        if (!checkName(name)) return
        pendingAdd = add
        enter(JSONObject().put("t", "create").put("name", name.trim()), R.string.jam_status_creating)
    }

    /** Einer Session per Code oder Einladungslink beitreten. */
    fun join(input: String, name: String) {
        val code = JamSync.normalizeCode(input)
        if (code == null) {
            message = str(R.string.jam_status_bad_code)
            notifyListeners()
            return
        }
        if (!checkName(name)) return
        if (state != null && state?.code != code) {
            message = str(R.string.jam_status_in_other)
            notifyListeners()
            return
        }
        pendingAdd = null
        enter(JSONObject().put("t", "join").put("code", code).put("name", name.trim()),
            R.string.jam_status_joining)
    }

    private fun checkName(name: String): Boolean {
        if (name.isBlank()) {
            message = str(R.string.jam_status_need_name)
            notifyListeners()
            return false
        }
        prefs().edit().putString(KEY_NAME, name.trim()).apply()
        return true
    }

    private fun enter(frame: JSONObject, status: Int) {
        hello = frame.put("client", "android")
        results = emptyList()
        message = str(status)
        reconnectDelay = 2000L
        openSocket()
        notifyListeners()
    }

    /** Session verlassen; die anderen bleiben drin. */
    fun leave() {
        send(JSONObject().put("t", "leave"))
        close(str(R.string.jam_ended_left))
    }

    private fun close(reason: String) {
        hello = null; pendingAdd = null; reconnecting = false
        socket?.close(1000, null); socket = null
        state = null
        results = emptyList()
        cantPlayHere = false
        message = reason
        notifyListeners()
    }

    /** Geschätzte Zeit des Servers jetzt (ms). */
    fun serverNow(): Double = clock.serverNow(System.currentTimeMillis().toDouble())

    /** Frame an den Server; ohne Verbindung wird nichts gesendet. */
    fun send(frame: JSONObject): Boolean = socket?.send(frame.toString()) ?: false

    fun send(type: String, fill: JSONObject.() -> Unit = {}): Boolean =
        send(JSONObject().put("t", type).apply(fill))

    /**
     * Während eines Jams gehen Befehle, die die Wiedergabe steuern, an die Session
     * (true); „Gefällt mir“ bleibt beim eigenen Player.
     */
    fun intercept(command: PlayerCommand): Boolean {
        val st = state ?: return false
        val frame = when (command) {
            PlayerCommand.PlayPause ->
                JSONObject().put("t", if (st.playback.paused) "play" else "pause")
            PlayerCommand.Play -> JSONObject().put("t", "play")
            PlayerCommand.Pause -> JSONObject().put("t", "pause")
            PlayerCommand.Next -> JSONObject().put("t", "next")
            PlayerCommand.Previous -> JSONObject().put("t", "previous")
            is PlayerCommand.SeekTo ->
                JSONObject().put("t", "seek").put("position", command.positionMs / 1000.0)
            PlayerCommand.Like -> return false
        }
        if (st.canControl) send(frame) else {
            message = str(R.string.jam_error_not_allowed)
            notifyListeners()
        }
        return true
    }

    /**
     * Ein Abgleich mit dem Player der Seite; [frame] ist das JSON von JamSync.PROBE.
     * Meldet Titelende, eigene Wahl und „kann nicht abspielen“ an die Session und liefert,
     * was die Seite tun muss, um der Session zu folgen.
     */
    fun syncPlayer(frame: JSONObject): Actions {
        val st = state ?: return Actions(null, emptyList())
        // Die Uhr nimmt laufend neue Messungen; es gilt die schnellste der letzten.
        val now = System.currentTimeMillis()
        if (now - lastClockSample > CLOCK_SAMPLE_MS && socket?.send(clockFrame()) == true) lastClockSample = now
        val id = if (frame.isNull("id")) null else frame.optString("id").ifBlank { null }
        val local = JamSync.Local(id, frame.optDouble("t", 0.0), frame.optBoolean("paused", true),
            frame.optDouble("rate", 1.0))
        val error = frame.optBoolean("error")
        if (error != cantPlayHere) {
            cantPlayHere = error
            notifyListeners()
        }
        if (error != reportedCantPlay && send("cantPlay") { put("value", error) }) reportedCantPlay = error
        // Während Werbung läuft, gibt es nichts abzugleichen.
        if (frame.optBoolean("ad")) return Actions(null, emptyList())
        if (firstSync) {
            // Was beim Betreten schon lief, zählt nicht als eigene Wahl.
            firstSync = false
            baseline = local.videoId
        }
        val want = JamSync.target(st, clock.serverNow(now.toDouble()))
        if (want != null && local.videoId == want.videoId && !want.paused && endedItem != want.itemId &&
            JamSync.reachedEnd(local, frame.optDouble("d", 0.0), frame.optBoolean("ended"))
        ) {
            endedItem = want.itemId
            send("ended") { put("itemId", want.itemId) }
        }
        if (st.canControl) {
            JamSync.userPick(st, want, local, baseline)?.let { pick ->
                baseline = pick
                send("pick") {
                    put("videoId", pick)
                    put("title", frame.optString("title").takeUnless { frame.isNull("title") } ?: "")
                    put("artist", frame.optString("artist").takeUnless { frame.isNull("artist") } ?: "")
                }
                return Actions(null, emptyList())
            }
        }
        var load: String? = null
        val scripts = JamSync.decide(want, local).mapNotNull { step ->
            when (step) {
                is JamSync.Step.Load -> {
                    baseline = local.videoId
                    load = JamSync.watchUrl(step.videoId)
                    null
                }
                JamSync.Step.Play -> JamSync.playScript(true)
                JamSync.Step.Pause -> JamSync.playScript(false)
                is JamSync.Step.Seek -> JamSync.seekScript(step.pos)
                is JamSync.Step.Rate -> JamSync.rateScript(step.rate)
            }
        }
        // Nach dem Laden läuft noch die alte Seite: die Skripte gelten erst der neuen.
        return Actions(load, if (load != null) emptyList() else scripts)
    }

    // -- Live-Verbindung -----------------------------------------------------------------

    private fun openSocket() {
        val frame = hello ?: return
        socket?.close(1000, null)
        val url = server.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") +
            "/api/jam/ws"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(frame.toString())
                webSocket.send(clockFrame())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Empfangszeit hier nehmen: bis der Main-Thread dran ist, kann Zeit vergehen.
                val received = System.currentTimeMillis().toDouble()
                main.post { if (socket === webSocket) handle(text, received) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Der Server schließt: den Abschied erwidern, dann folgt onClosed.
                webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Diagnostics.line("jam: Verbindung fehlgeschlagen: $t")
                main.post { if (socket === webSocket) lost() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (socket === webSocket) lost() }
            }
        })
    }

    private fun clockFrame() =
        JSONObject().put("t", "clock").put("t0", System.currentTimeMillis().toDouble()).toString()

    private fun lost() {
        socket = null
        if (hello == null) return
        if (state == null) {
            // Nie hineingekommen: nicht endlos weiterversuchen.
            close(str(R.string.jam_status_failed))
            return
        }
        reconnecting = true
        message = str(R.string.jam_status_reconnecting)
        notifyListeners()
        main.postDelayed({ if (socket == null && hello != null) openSocket() }, reconnectDelay)
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(30_000L)
    }

    private fun handle(text: String, received: Double) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("t")) {
            "state" -> {
                val json = msg.optJSONObject("state") ?: return
                val first = state == null || reconnecting
                reconnecting = false
                val st = JamSync.parseState(json)
                if (state?.code != st.code) {
                    firstSync = true; endedItem = null; reportedCantPlay = false
                }
                state = st
                clock.hint(st.serverNow, received)
                // Ein Wiederverbinden betritt dieselbe Session als dasselbe Mitglied.
                hello = JSONObject().put("t", "join").put("code", st.code).put("member", st.you)
                    .put("name", savedName()).put("client", "android")
                reconnectDelay = 2000L
                pendingAdd?.let { send(it); pendingAdd = null }
                if (first) message = str(R.string.jam_status_connected)
                notifyListeners()
            }
            "clock" -> clock.add(msg.optDouble("t0"), msg.optDouble("serverNow"), received)
            "results" -> {
                val items = msg.optJSONArray("items")
                results = JamSync.parseState(JSONObject().put("queue", items)).queue
                if (results.isEmpty()) message = str(R.string.jam_error_search)
                notifyListeners()
            }
            "added" -> {
                message = if (msg.has("playlist")) str(R.string.jam_playlist_adding)
                else str(R.string.jam_added)
                notifyListeners()
            }
            "error" -> {
                val error = msg.optString("error")
                val text = when (error) {
                    "not_found" -> str(R.string.jam_status_not_found)
                    "full" -> str(R.string.jam_ended_full)
                    else -> errorText(error)
                }
                // Scheitert das Wiederverbinden (der Jam ist etwa zu Ende), endet die Session. Andere
                // Fehler können Frames beantworten, die vor dem join-Frame des neuen Sockets ankamen.
                val joinRefused = error == "not_found" || error == "full"
                if (state == null || reconnecting && joinRefused) close(text) else {
                    message = text
                    notifyListeners()
                }
            }
            "ended" -> close(endText(msg.optString("reason")))
        }
    }

    private fun errorText(error: String): String = str(when (error) {
        "bad_video" -> R.string.jam_error_bad_video
        "not_allowed" -> R.string.jam_error_not_allowed
        "offline" -> R.string.jam_error_offline
        "playlist" -> R.string.jam_error_playlist
        "queue_full" -> R.string.jam_error_queue_full
        "rate_limited" -> R.string.jam_error_rate_limited
        "search" -> R.string.jam_error_search
        else -> R.string.jam_error_other
    })

    private fun endText(reason: String): String = str(when (reason) {
        "expired" -> R.string.jam_ended_expired
        "full" -> R.string.jam_ended_full
        "host" -> R.string.jam_ended_host
        "kicked" -> R.string.jam_ended_kicked
        "left" -> R.string.jam_ended_left
        else -> R.string.jam_ended_over
    })

    private const val CLOCK_SAMPLE_MS = 10_000L
    private const val PREFS = "jam"
    private const val KEY_NAME = "name"
}

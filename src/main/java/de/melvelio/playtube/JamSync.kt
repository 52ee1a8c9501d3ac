package de.melvelio.playtube

import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reiner Kern von SessionJam (Koop-Sessions): Codes und Links auswerten,
 * Server-State decoden und entscheiden, was der lokale Player tun muss.
 * Bewusst ohne Android-Abhängigkeiten (nur json + string).
 */
internal object JamSync {

    /** Zeichen eines Jam-Codes (ohne verwechselbare I, L, O, 0, 1). */
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Seek-Schwelle (Sekunden); darunter wird über die Rate nachgezogen. */
    const val TOLERANCE_S = 1.0

    /** Seek landet bei laufender Wiedergabe leicht voraus (Sekunden). */
    const val SEEK_LEAD_S = 0.2

    /** JavaScript, das den Zustand des YouTube-Players der Seite als JSON-String liefert. */
    const val PROBE = """
(function () {
  var player = document.getElementById('movie_player');
  function api(fn) { return player && typeof player[fn] === 'function'; }
  var video = (player && player.querySelector('video')) || document.querySelector('video');
  var id = null;
  try { var data = api('getVideoData') ? player.getVideoData() : null; id = data && data.video_id ? data.video_id : null; } catch (e) { id = null; }
  if (!id) { try { if (location.pathname === '/watch') { id = new URL(location.href).searchParams.get('v'); } } catch (e) { id = null; } }
  var state = api('getPlayerState') ? player.getPlayerState() : null;
  var session = navigator.mediaSession ? navigator.mediaSession.playbackState : 'none';
  var paused;
  if (state === 1 || state === 3) { paused = false; }
  else if (state === 2) { paused = true; }
  else if (session === 'playing' || session === 'paused') { paused = session === 'paused'; }
  else { paused = video ? video.paused : true; }
  var meta = navigator.mediaSession ? navigator.mediaSession.metadata : null;
  var ad = !!document.querySelector('.ad-showing, .ad-interrupting');
  var error = !!document.querySelector('.ytp-error, yt-playability-error-supported-renderers:not([hidden]) .reason');
  return JSON.stringify({
    id: id,
    t: api('getCurrentTime') ? player.getCurrentTime() : (video ? video.currentTime : 0),
    d: api('getDuration') && player.getDuration() > 0 ? player.getDuration() : ((video && isFinite(video.duration)) ? video.duration : 0),
    paused: paused,
    ended: state === 0 || (video ? video.ended : false),
    rate: video && video.playbackRate > 0 ? video.playbackRate : 1,
    now: Date.now(),
    ad: ad,
    error: error,
    title: meta && meta.title ? meta.title : null,
    artist: meta && meta.artist ? meta.artist : null
  });
})();
"""


    // ── Code + Link → Video-ID ─────────────────────────────────────────────

    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

    /**
     * Jam-Code aus Eingabe oder Link normalisieren: "abc-234" → "ABC234";
     * alles, was kein gültiger 6-stelliger Code ist → null.
     */
    fun normalizeCode(input: String?): String? {
        if (input == null) return null
        val clean = input.trim()
            .substringBefore('?').substringBefore('#').trimEnd('/')
        val key = (if ('/' in clean) clean.substringAfterLast('/') else clean)
            .filter { !it.isWhitespace() && it != '-' }.uppercase()
        return if (key.length == 6 && key.all { it in CODE_ALPHABET }) key else null
    }

    /**
     * Video-ID aus einer nackten ID oder einem YouTube-Link, ohne Netzwerk;
     * sonst null.
     */
    fun parseVideoId(input: String?): String? {
        val raw = input?.trim() ?: return null
        if (VIDEO_ID.matches(raw)) return raw
        val rest = raw.substringAfter("://", raw)
        val host = rest.substringBefore('/').lowercase()
            .removePrefix("www.").removePrefix("m.").removePrefix("music.")
        val tail = rest.substringAfter('/', "").substringBefore('#')
        val pathPart = tail.substringBefore('?')
        val query = tail.substringAfter('?', "")
        val idFromPath: String? = when (host) {
            "youtu.be" -> pathPart.substringBefore('/')
            "youtube.com", "youtube-nocookie.com" -> run {
                val vParam = query.split('&').firstOrNull { it.startsWith("v=") }
                    ?.removePrefix("v=")
                if (vParam != null) {
                    vParam
                } else {
                    val segs = pathPart.split('/')
                    if (segs.size >= 2 && segs[0] in setOf("shorts", "embed", "live", "v")) segs[1] else null
                }
            }
            else -> null
        }
        return if (idFromPath != null && VIDEO_ID.matches(idFromPath)) idFromPath else null
    }

    // ── Geteilter Text → playlist ────────────────────────────────────────

    private val PLAYLIST_ID = Regex("(?:PL|OL|RD|UU|FL|LL)[A-Za-z0-9_-]{10,}")

    /**
     * Playlist-ID aus einer nackten ID oder dem `list=`-Parameter eines
     * YouTube-Links; andere Hosts oder Links ohne `list=` → null.
     */
    fun parsePlaylistId(input: String?): String? {
        val raw = input?.trim() ?: return null
        if (!(raw.contains("youtube.com") || raw.contains("youtu.be") || raw.contains("://"))) {
            return raw.removePrefix("VL").takeIf { PLAYLIST_ID.matches(it) }
        }
        val rest = raw.substringAfter("://", raw)
        val host = rest.substringBefore('/').lowercase()
            .removePrefix("www.").removePrefix("m.").removePrefix("music.")
        if (host != "youtube.com" && host != "youtu.be") return null
        val list = rest.substringAfter('?', "").substringBefore('#')
            .split('&').firstOrNull { it.startsWith("list=") }
            ?.removePrefix("list=") ?: return null
        return list.removePrefix("VL").takeIf { PLAYLIST_ID.matches(it) }
    }

    /**
     * Erste Playlist-ID in einem geteilten Text; Tokens, die bereits eine
     * Video-ID liefern, zählen nicht.
     */
    fun playlistIdFromSharedText(text: String?): String? {
        if (text == null) return null
        for (token in text.split(Regex("\\s+"))) {
            if (parseVideoId(token) != null) continue
            return parsePlaylistId(token) ?: continue
        }
        return null
    }

    /** Erste Video-ID in einem geteilten Text; keine → null. */
    fun videoIdFromSharedText(text: String?): String? {
        if (text == null) return null
        for (token in text.split(Regex("\\s+"))) {
            return parseVideoId(token) ?: continue
        }
        return null
    }

    /** "ABC234" → "ABC 234" zur Anzeige. */
    fun prettyCode(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    fun formatTime(seconds: Double): String {
        val s = if (!seconds.isNaN() && !seconds.isInfinite()) seconds.toLong().coerceAtLeast(0) else 0L
        val h = s / 3600; val m = (s / 60) % 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    // ── State decoden ──────────────────────────────────────────────────────

    data class Member(val id: String, val name: String, val client: String,
                      val online: Boolean, val host: Boolean, val cantPlay: Boolean)

    data class Item(val id: String, val videoId: String, val title: String,
                    val artist: String, val thumb: String,
                    val dur: Double?, val by: String, val byName: String)

    data class Playback(val paused: Boolean, val position: Double, val ref: Double)

    data class State(
        val code: String, val you: String, val hostId: String, val allControl: Boolean,
        val canControl: Boolean, val search: Boolean, val members: List<Member>,
        val current: Item?, val queue: List<Item>, val history: List<Item>,
        val playback: Playback, val serverNow: Double,
    ) {
        val isHost: Boolean get() = you == hostId
    }

    private fun parseStateItem(o: JSONObject?): Item? {
        if (o == null) return null
        val dur = if (!o.isNull("dur") && o.has("dur")) o.optDouble("dur").takeIf { !it.isInfinite() && !it.isNaN() } else null
        return Item(o.optString("id"), o.optString("videoId"), o.optString("title"),
            o.optString("artist"), o.optString("thumb"), dur,
            o.optString("by"), o.optString("byName"))
    }

    private fun parseStateItems(a: JSONArray?): List<Item> {
        if (a == null) return emptyList()
        val out = mutableListOf<Item>()
        for (i in 0 until a.length()) { a.optJSONObject(i)?.let { parseStateItem(it)?.let(out::add) } }
        return out
    }

    fun parseState(json: JSONObject): State {
        val members = json.optJSONArray("members")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                Member(it.optString("id"), it.optString("name"), it.optString("client"),
                    it.optBoolean("online"), it.optBoolean("host"), it.optBoolean("cantPlay"))
            }
        } ?: emptyList()
        val pb = json.optJSONObject("playback")
        return State(
            code = json.optString("code"), you = json.optString("you"), hostId = json.optString("hostId"),
            allControl = json.optBoolean("allControl"), canControl = json.optBoolean("canControl"),
            search = json.optJSONObject("features")?.optBoolean("search") ?: false,
            members = members, current = parseStateItem(json.optJSONObject("current")),
            queue = parseStateItems(json.optJSONArray("queue")),
            history = parseStateItems(json.optJSONArray("history")),
            playback = Playback(pb?.optBoolean("paused", true) ?: true,
                pb?.optDouble("position", 0.0) ?: 0.0, pb?.optDouble("ref", 0.0) ?: 0.0),
            serverNow = json.optDouble("serverNow", 0.0),
        )
    }

    // ── Wo die Session gerade sein soll ────────────────────────────────────

    data class Target(val videoId: String, val itemId: String, val pos: Double,
                      val paused: Boolean, val dur: Double?)

    /** Sollposition aus dem Snapshot: Wiedergabebezugspunkt (position, ref in ms). */
    fun positionAt(playback: Playback, serverNow: Double): Double {
        if (playback.paused) return playback.position
        return playback.position + (serverNow - playback.ref) / 1000.0
    }

    /** Stück + Position + ob es spielen soll; null = es wird gerade nichts aufgespielt. */
    fun target(state: State?, serverNow: Double): Target? {
        val cur = state?.current ?: return null
        return Target(cur.videoId, cur.id, positionAt(state.playback, serverNow),
            state.playback.paused, cur.dur)
    }

    // ── Uhr-Abgleich ───────────────────────────────────────────────────────
    //
    // [t0] lokale Anfrage · [serverNow] Server · [t1] Antwort. Von den letzten
    // 10 Messungen gilt der Offset der mit der kürzesten Laufzeit.

    class Clock {
        private val samples = mutableListOf<Pair<Double, Double>>()
        var offset = 0.0
            private set

        fun add(t0: Double, serverNow: Double, t1: Double) {
            val rtt = t1 - t0
            if (rtt < 0 || rtt > 30_000) return
            samples.add(rtt to (serverNow - (t0 + rtt / 2)))
            if (samples.size > 10) samples.removeAt(0)
            offset = samples.minByOrNull { it.first }!!.second
        }

        /** Solange noch keine Messung vorliegt, den Offset direkt aus der Serverzeit übernehmen. */
        fun hint(serverNow: Double, localNow: Double) {
            if (samples.isEmpty()) offset = serverNow - localNow
        }

        fun serverNow(localNow: Double) = localNow + offset
    }

    // ── Abstimmung: was der lokale Player tun muss ─────────────────────────

    /** Befehle an den lokalen Player. */
    sealed class Step {
        data class Load(val videoId: String, val pos: Double) : Step()
        data object Play : Step()
        data object Pause : Step()
        data class Seek(val pos: Double) : Step()
        data class Rate(val rate: Double) : Step()
    }

    /** Ab dieser Drift (Sekunden) wird bei normaler Rate nachgezogen. */
    private const val NUDGE_START_S = 0.08
    /** Läuft bereits eine Korrektur, wird bis zu dieser Drift weiter nachgezogen. */
    private const val NUDGE_STOP_S = 0.03
    /** Rate-Änderung pro Sekunde Drift. */
    private const val NUDGE_GAIN = 0.25
    /** Größte Abweichung der Rate von 1,0. */
    private const val NUDGE_MAX = 0.08

    /**
     * Wiedergaberate, die eine kleine Drift ohne Sprung abbaut; unterhalb der
     * Schwelle oder bei ungültiger Drift 1,0.
     */
    fun nudgeRate(drift: Double, current: Double): Double {
        val start = if (kotlin.math.abs(current - 1.0) > 0.001) NUDGE_STOP_S else NUDGE_START_S
        if (!drift.isFinite() || kotlin.math.abs(drift) < start) return 1.0
        return (1.0 - NUDGE_GAIN * drift).coerceIn(1.0 - NUDGE_MAX, 1.0 + NUDGE_MAX)
            .let { (it * 1000).roundToLong() / 1000.0 }
    }

    /** Lokaler Spielerstand; `videoId` null = nichts geladen. */
    data class Local(val videoId: String?, val pos: Double, val paused: Boolean, val rate: Double = 1.0)

    /** Play/Pause über die Player-API, sonst direkt am `video`-Element. */
    fun playScript(play: Boolean): String {
        val verb = if (play) "playVideo" else "pauseVideo"
        return "(function(){var p=document.getElementById('movie_player');" +
            "if(p&&typeof p.$verb==='function'){p.$verb();return;}" +
            "var v=p&&p.querySelector('video')||document.querySelector('video');" +
            "if(v){v.${if (play) "play" else "pause"}();}})();"
    }

    /** Abspielrate setzen, begrenzt auf 0,5–2,0. */
    fun rateScript(rate: Double): String {
        val r = if (rate.isFinite()) rate.coerceIn(0.5, 2.0) else 1.0
        return "(function(){var p=document.getElementById('movie_player');" +
            "var v=p&&p.querySelector('video')||document.querySelector('video');" +
            // Tonhöhe bei geänderter Rate beibehalten.
            "if(v){v.preservesPitch=true;v.playbackRate=$r;}})();"
    }

    /** Springt auf [seconds] (nie negativ). */
    fun seekScript(seconds: Double): String {
        val s = if (seconds.isFinite()) maxOf(0.0, seconds) else 0.0
        return "(function(){var p=document.getElementById('movie_player');" +
            "var s=$s;" +
            "if(p&&typeof p.seekTo==='function'){p.seekTo(s,true);return;}" +
            "var v=p&&p.querySelector('video')||document.querySelector('video');" +
            "if(v){v.currentTime=s;}})();"
    }

    /**
     * Die Abstimmung: aus Sollzustand [want] und lokalem Stand [local] die
     * Schritte ableiten, die den Player zur Session bringen. Eine negative
     * Sollposition heißt „gestoppt“.
     */
    fun decide(want: Target?, local: Local, tolerance: Double = TOLERANCE_S): List<Step> {
        if (want == null) {
            // Nichts aufgespielt: nur pausieren, wenn lokal noch etwas läuft.
            return if (local.videoId == null || local.paused) emptyList() else listOf(Step.Pause)
        }
        // Weniger als 3 s vor dem Ende: nichts Neues laden und nicht zurückspringen.
        val nearEnd = want.dur != null && want.pos > want.dur - 3
        if (local.videoId != want.videoId) {
            if (nearEnd) return if (local.paused) emptyList() else listOf(Step.Pause)
            val steps = mutableListOf<Step>(Step.Load(want.videoId, maxOf(0.0, want.pos)))
            // Soll pausiert oder gestoppt sein: gleich nach dem Laden pausieren.
            if (want.paused || want.pos < 0) steps.add(Step.Pause)
            return steps
        }
        val steps = mutableListOf<Step>()
        if (want.pos < 0) {
            if (!local.paused) steps.add(Step.Pause)
            // Gestoppt: an den Titelanfang zurückspulen.
            if (local.pos > 0.5) steps.add(Step.Seek(0.0))
        } else {
            val drift = local.pos - want.pos
            val seek = kotlin.math.abs(drift) > tolerance && !(nearEnd && local.pos > want.pos)
            if (seek) steps.add(Step.Seek(if (want.paused) want.pos else want.pos + SEEK_LEAD_S))
            if (want.paused && !local.paused) steps.add(Step.Pause)
            if (!want.paused && local.paused) steps.add(Step.Play)
            // Ohne Seek und bei laufender Wiedergabe die Drift über die Rate abbauen,
            // sonst die Rate auf 1,0 zurücksetzen.
            val rate = if (!seek && !want.paused && !local.paused && !nearEnd)
                nudgeRate(drift, local.rate) else 1.0
            if (kotlin.math.abs(rate - local.rate) > 0.004) steps.add(Step.Rate(rate))
        }
        return steps
    }

    /** Titelende: [ended] gemeldet oder weniger als 0,6 s vor [duration]. */
    fun reachedEnd(local: Local, duration: Double, ended: Boolean): Boolean =
        ended || (duration > 0 && local.pos >= duration - 0.6)

    /**
     * Hat der Nutzer lokal selbst ein anderes Video gestartet? Liefert dessen
     * Video-ID, sonst null. [baseline] ist eine Video-ID, die nie als
     * Nutzerwahl zählt.
     */
    fun userPick(state: State, want: Target?, local: Local, baseline: String?): String? {
        val v = local.videoId
        if (local.paused || v == null || v == baseline || !VIDEO_ID.matches(v)) return null
        // Keine Nutzerwahl, wenn die Session genau dieses Stück will, gestoppt ist,
        // kurz vor dem Ende steht oder das Stück schon in Current/Queue/History liegt.
        if (want != null && (want.videoId == v || want.pos < 0 || (want.dur != null && want.pos > want.dur - 3))) return null
        if ((listOfNotNull(state.current) + state.queue + state.history).any { it.videoId == v }) return null
        return v
    }

    /** Link zum Video in YouTube Music. */
    fun watchUrl(videoId: String): String = "https://music.youtube.com/watch?v=$videoId"
}

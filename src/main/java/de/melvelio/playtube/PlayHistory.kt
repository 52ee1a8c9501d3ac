/*
 * Keeps a capped, oldest-first list of played tracks and builds it from periodic playback ticks.
 * observe adds up the seconds heard for the current video. It appends one entry once a threshold
 * is reached, then rewrites that entry's listened count in place. Those later updates are only
 * reported, through finish, when the track changes or playback stops. toJson and fromJson save and
 * restore the list, and parsePcHistory reads entries from a player reply.
 */
package de.melvelio.playtube

import org.json.JSONArray
import org.json.JSONObject

private const val COUNT_AFTER_S = 30.0
private const val MAX_STEP_S = 10.0

class PlayHistory(entries: List<HistoryEntry> = emptyList()) {

    private val list = ArrayList(entries)
    /** Die Liste, älteste Wiedergabe zuerst. */
    val entries: List<HistoryEntry> get() = list

    private var lastTickMs: Long? = null
    private var currentId: String? = null
    private var current: HistoryEntry? = null
    private var currentDurationS = 0.0
    private var listenedS = 0.0
    private var storedIndex = -1
    private var dirty = false

    /**
     * Wird regelmäßig mit dem aktuellen Streamzustand aufgerufen. Zählt die
     * Hördauer des Titels mit und hält nach [COUNT_AFTER_S] Sekunden (bei kurzen
     * Titeln nach der halben Länge) einen Eintrag in der Liste fest — aktualisiert
     * ihn beim Weiterhören statt einen zweiten anzulegen. `true` = die
     * persistierte Liste muss neu geschrieben werden.
     */
    fun observe(
        videoId: String?, info: NowPlaying, playing: Boolean, nowMs: Long, wallMs: Long,
    ): Boolean {
        val last = lastTickMs
        // Elapsed time comes from the previous tick. Ticks 2500 ms apart add 2.5 s, a 60 s gap is
        // capped at 10 s, and a clock running backwards adds 0.
        val step = if (last != null) ((nowMs - last).coerceAtLeast(0) / 1000.0).coerceAtMost(MAX_STEP_S) else 0.0
        lastTickMs = nowMs
        // currentId is kept here, so resuming the same video continues its count and updates the
        // same entry.
        if (videoId == null || !playing || !info.hasTrack) return finish()
        if (videoId != currentId) {
            // Neuer Titel: der vorherige ist jetzt endgültig.
            val changed = finish()
            currentId = videoId
            // The entry gets its wall-clock time when the video is first seen. The tick that
            // switches tracks adds no listening time.
            current = HistoryEntry(videoId, info.title, info.artist, info.artworkUrl, wallMs, 0)
            currentDurationS = info.durationMs / 1000.0
            listenedS = 0.0
            storedIndex = -1
            return changed
        }
        listenedS += step
        if (info.durationMs > 0) currentDurationS = info.durationMs / 1000.0
        // A 40 s track counts after min(30, 20) = 20 s. With an unknown duration, 30 s is needed.
        val threshold = if (currentDurationS > 0) minOf(COUNT_AFTER_S, currentDurationS / 2) else COUNT_AFTER_S
        val song = current ?: return false
        // Each tracked video is appended at most once, since storedIndex stays set until the track
        // changes or clear runs.
        if (storedIndex < 0 && listenedS >= threshold) {
            list.add(song.copy(listened = listenedS.toInt()))
            // The oldest entries are dropped first. storedIndex is set after trimming, so it
            // points at the new last element.
            while (list.size > MAX_ENTRIES) list.removeAt(0)
            storedIndex = list.size - 1
            dirty = false
            return true
        }
        // Later ticks only update the whole-second count and mark it dirty. The caller learns of
        // it through finish, on a stop or track change.
        if (storedIndex in list.indices && list[storedIndex].listened != listenedS.toInt()) {
            list[storedIndex] = list[storedIndex].copy(listened = listenedS.toInt())
            dirty = true
        }
        return false
    }

    /**
     * This reports pending in-place updates once and then resets the flag.
     */
    private fun finish(): Boolean {
        val changed = dirty; dirty = false
        return changed
    }

    /** Sucht in Titel und Interpret, neueste Einträge zuerst. */
    fun search(query: String, limit: Int = 300): List<HistoryEntry> {
        // An empty or blank query matches every entry, newest first, up to limit.
        val q = query.trim().lowercase()
        return list.asReversed().asSequence()
            .filter { e -> q.isEmpty() || e.title.lowercase().contains(q) || e.artist.lowercase().contains(q) }
            .take(limit)
            .toList()
    }

    /**
     * Forgetting the current video means the next tick for it starts a fresh entry.
     */
    fun clear() { list.clear(); currentId = null; current = null; storedIndex = -1 }

    fun toJson(): String = JSONArray().apply {
        for (e in list) put(JSONObject().apply {
            put("videoId", e.videoId); put("title", e.title); put("artist", e.artist)
            e.artwork?.let { put("artwork", it) }
            put("playedAt", e.playedAt); put("listened", e.listened)
        })
    }.toString()

    companion object {
        /** Obergrenze der gespeicherten Einträge. */
        const val MAX_ENTRIES = 3000

        fun fromJson(text: String?): PlayHistory {
            if (text.isNullOrBlank()) return PlayHistory()
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return PlayHistory()
            val out = ArrayList<HistoryEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("videoId"); if (id.isBlank()) continue
                out.add(HistoryEntry(
                    id, o.optString("title"), o.optString("artist"),
                    o.optString("artwork").takeIf { it.startsWith("https://") },
                    o.optLong("playedAt"), o.optInt("listened"),
                ))
            }
            return PlayHistory(out)
        }

        /**
         * Liest eine Player-Antwort mit `"history"` in Einträge.
         */
        fun parsePcHistory(reply: JSONObject): List<HistoryEntry> {
            val arr = reply.optJSONArray("history") ?: return emptyList()
            val out = ArrayList<HistoryEntry>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("videoId")
                // Only ids made of letters, digits, '_' and '-' are accepted. Title and artist are
                // cut to 150 characters.
                if (id.isBlank() || !id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) continue
                out.add(HistoryEntry(
                    id,
                    o.optString("title").take(150),
                    o.optString("artist").take(150),
                    o.optString("thumbnail").takeIf { it.startsWith("https://") },
                    o.optLong("playedAt") * 1000, // PC liefert Sekunden, wir rechnen in ms
                    o.optInt("listened"),
                ))
            }
            return out
        }
    }
}

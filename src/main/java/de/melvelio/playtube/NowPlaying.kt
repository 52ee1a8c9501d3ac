package de.melvelio.playtube

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Track state parsed from a JSON payload.
 */
data class NowPlaying(
    val title: String,
    val artist: String,
    val artworkUrl: String?,
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    /** null when blank or "null". */
    val likeStatus: String? = null,
) {
    val hasTrack: Boolean get() = title.isNotBlank()

    companion object {
        val EMPTY = NowPlaying("", "", null, false, 0, 0)

        /**
         * Parses the JSON state. Only the part of `artist` before the
         * separator is kept.
         */
        fun parse(raw: String?): NowPlaying? {
            if (raw.isNullOrBlank() || raw == "null") return null
            // The body may arrive JSON-encoded as a string - unwrap one level
            val obj = toJsonObject(raw) ?: return null
            val artistRaw = obj.optString("artist")
            // Without the separator the whole trimmed value is kept; "A • Album" gives "A".
            val artistOnly = artistRaw.substringBefore(ARTIST_SEPARATOR).trim()
            // Missing keys read as "" or defaults, so a missing title gives a state where hasTrack
            // is false; currentTime 1.5 becomes 1500 ms.
            return NowPlaying(
                title = obj.optString("title").trim(),
                artist = artistOnly,
                artworkUrl = obj.optString("artwork").let { if (it.startsWith("http")) it else null },
                playing = obj.optBoolean("playing", false),
                positionMs = seconds(obj.optDouble("currentTime", 0.0)),
                durationMs = seconds(obj.optDouble("duration", 0.0)),
                likeStatus = obj.optString("likeStatus").takeIf { it.isNotBlank() && it != "null" },
            )
        }

        /**
         * Accepts a plain JSON object or a JSON string containing one; anything
         * else, or invalid JSON, gives null.
         */
        private fun toJsonObject(raw: String): JSONObject? = try {
            // nextValue reads only the first JSON value; a string token is parsed once more as an
            // object, and arrays or numbers give null.
            when (val token = JSONTokener(raw).nextValue()) {
                is String -> JSONObject(token)   // double-encoded JSON string
                is JSONObject -> token
                else -> null
            }
        } catch (e: Exception) {
            // Any parse error, including a string whose content is not an object, yields null
            // instead of throwing.
            null
        }

        /** Converts seconds to milliseconds; NaN, infinite or negative values give 0. */
        private fun seconds(value: Double): Long =
            if (value.isNaN() || value.isInfinite() || value < 0) 0L else (value * 1000).toLong()

        /** Separator in the `artist` field; everything after it is dropped. */
        private const val ARTIST_SEPARATOR = " • "
    }
}

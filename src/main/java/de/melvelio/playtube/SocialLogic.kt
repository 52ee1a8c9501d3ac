/*
 * Turns server JSON into immutable social models and builds the outgoing presence frame, with no
 * I/O or shared state. Parsers are lenient: a missing array or a non-object element is skipped,
 * and any entry without a non-empty id is dropped instead of failing the whole payload. The
 * private str helper is the common gate and turns absent, null or empty values into Kotlin null.
 * parseInvite also relies on JamSync.normalizeCode to accept the join code.
 */
package de.melvelio.playtube

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure logic for the social service: parsing the friends/search/invite
 * payloads and building the presence frame.
 */
object SocialLogic {

    data class Track(val title: String, val artist: String, val thumb: String?, val videoId: String?)

    data class Friend(val id: String, val name: String, val status: String, val track: Track?, val client: String?) {
        /**
         * Any status other than "offline" counts as online, including "listening" and unrecognised
         * values.
         */
        val online get() = status != "offline"
        /**
         * A "listening" status without a parsed track does not count as listening, so friendLine
         * falls back to the online text.
         */
        val listening get() = status == "listening" && track != null
    }

    data class Friends(val friends: List<Friend>, val incoming: List<Person>, val outgoing: List<Person>) {
        companion object { val EMPTY = Friends(emptyList(), emptyList(), emptyList()) }
    }

    data class Person(val id: String, val name: String, val relation: String = "")
    data class Invite(val id: String, val fromId: String, val fromName: String, val code: String, val songTitle: String?)
    data class User(val id: String, val name: String, val email: String, val share: Boolean)

    /**
     * Returns null when the key is missing, holds JSON null, or maps to an empty string.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    fun parseUser(json: JSONObject?): User? {
        json ?: return null
        // share defaults to true when the key is absent, and a user without an id yields null.
        return User(json.str("id") ?: return null, json.optString("name"), json.optString("email"), json.optBoolean("share", true))
    }

    fun parseFriends(json: JSONObject): Friends {
        fun persons(key: String): List<Person> {
            val array = json.optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let {
                    // return@mapNotNull drops only this element; a missing name or relation
                    // becomes "".
                    Person(it.str("id") ?: return@mapNotNull null, it.optString("name"), it.optString("relation"))
                }
            }
        }
        val friends = json.optJSONArray("friends") ?: JSONArray()
        val list = (0 until friends.length()).mapNotNull { index ->
            friends.optJSONObject(index)?.let { fr ->
                val track = fr.optJSONObject("track")?.let {
                    // A track without a title becomes null but the friend is kept, because
                    // return@let exits only the let.
                    Track(it.str("title") ?: return@let null, it.optString("artist"), it.str("thumb"), it.str("videoId"))
                }
                // A missing status defaults to "offline".
                Friend(fr.str("id") ?: return@mapNotNull null, fr.optString("name"), fr.optString("status", "offline"), track, fr.str("client"))
            }
        }
        return Friends(list, persons("incoming"), persons("outgoing"))
    }

    fun parseResults(json: JSONObject): List<Person> {
        val array = json.optJSONArray("results") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { Person(it.str("id") ?: return@mapNotNull null, it.optString("name"), it.optString("relation")) }
        }
    }

    fun parseInvite(json: JSONObject): Invite? {
        val from = json.optJSONObject("from") ?: return null
        // A missing id, a missing sender id or a code that normalizeCode rejects makes the whole
        // invite null; songTitle alone is optional.
        return Invite(
            id = json.str("id") ?: return null,
            fromId = from.str("id") ?: return null,
            fromName = from.optString("name"),
            code = JamSync.normalizeCode(json.str("code")) ?: return null,
            songTitle = json.optJSONObject("current")?.str("title"),
        )
    }

    /**
     * Builds the presence frame. Only https artwork is accepted — anything
     * else is dropped.
     */
    fun presence(info: NowPlaying?, videoId: String?): JSONObject {
        val frame = JSONObject().put("t", "presence")
        // Paused playback or no track sends only {"t":"presence","playing":false}, with no track
        // fields.
        if (info == null || !info.playing || !info.hasTrack) return frame.put("playing", false)
        frame.put("playing", true).put("title", info.title).put("artist", info.artist)
        info.artworkUrl?.takeIf { it.startsWith("https://") }?.let { frame.put("thumb", it) }
        videoId?.let { frame.put("videoId", it) }
        return frame
    }

    /** Maps a failed response to an error code, preferring the server's own. */
    fun errorOf(status: Int, body: JSONObject?): String =
        body?.str("error") ?: when (status) {
            401 -> "unauthorized"
            429 -> "rate_limited"
            else -> "failed"
        }

    fun friendLine(friend: Friend, offline: String, online: String): String = when {
        // The !! holds because listening implies a non-null track; title "Song" gives "♪ Song"
        // with a blank artist and "♪ Song – A" with artist "A".
        friend.listening -> "♪ ${friend.track!!.title}${if (friend.track.artist.isBlank()) "" else " – ${friend.track.artist}"}"
        friend.online -> online
        else -> offline
    }
}

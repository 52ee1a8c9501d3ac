/*
 * Plain JVM tests of SocialLogic's pure helpers: reading users, friend lists, invites and search
 * results, building presence frames, and choosing an error code from a status and body.
 */
package de.melvelio.playtube

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** SocialLogic's rules: the friends service's payloads, presence frames and error codes. */
class SocialRulesTest {

    @Test
    fun usersFriendsAndInvitesAreReadSkippingEntriesWithoutIds() {
        // Missing fields give "" and true; a null id makes the whole user null.
        assertEquals(SocialLogic.User("u1", "Anna", "", true), SocialLogic.parseUser(JSONObject("{\"id\":\"u1\",\"name\":\"Anna\"}")))
        assertNull(SocialLogic.parseUser(JSONObject("{\"id\":null}")))
        // The entry without an id is skipped, and an incoming request without an id is dropped as
        // well.
        val friends = SocialLogic.parseFriends(JSONObject("""{"friends":[{"name":"ohne id"},
            |{"id":"f1","name":"Ben","status":"listening","track":{"title":"","artist":"X"}},
            |{"id":"f2","name":"Cem","status":"listening","track":{"title":"Hello","artist":""},"client":"pc"},
            |{"id":"f3","name":"Dana"}],"incoming":[{"id":"p1","name":"Eva"},{"name":"x"}]}""".trimMargin()))
        assertEquals(listOf("f1", "f2", "f3"), friends.friends.map { it.id })
        // Listening needs the status listening and a non-empty title, so the first friend counts
        // as online but not listening, while a friend with no status counts as offline.
        assertEquals(listOf(true to false, true to true, false to false), friends.friends.map { it.online to it.listening })
        // A listening line shows the note and the title, adding " – " and the artist only when the
        // artist is non-empty; otherwise the given online or offline label is used.
        assertEquals(listOf("online", "♪ Hello", "offline"), friends.friends.map { SocialLogic.friendLine(it, "offline", "online") })
        assertEquals("♪ T – B", SocialLogic.friendLine(SocialLogic.Friend("f", "F", "listening",
            SocialLogic.Track("T", "B", null, null), null), "off", "on"))
        assertEquals(listOf(SocialLogic.Person("p1", "Eva")), friends.incoming)
        assertTrue(friends.outgoing.isEmpty())

        // The code "abc-234" is stored as "ABC234", upper-cased with the dash removed; a
        // three-character code or a missing from object makes the invite null.
        val invite = JSONObject("""{"id":"i1","from":{"id":"f1","name":"Ben"},"code":"abc-234","current":{"title":"Hello"}}""")
        assertEquals(SocialLogic.Invite("i1", "f1", "Ben", "ABC234", "Hello"), SocialLogic.parseInvite(invite))
        assertNull(SocialLogic.parseInvite(JSONObject(invite.toString()).put("code", "ABC")))
        assertNull(SocialLogic.parseInvite(JSONObject(invite.toString()).apply { remove("from") }))
        // The empty result object, which has no id, is skipped.
        assertEquals(listOf(SocialLogic.Person("r1", "Ben", "friend")),
            SocialLogic.parseResults(JSONObject("{\"results\":[{\"id\":\"r1\",\"name\":\"Ben\",\"relation\":\"friend\"},{}]}")))
    }

    @Test
    fun presenceFramesCarryOnlyWhatPlaysAndErrorsPreferTheServersCode() {
        // A playing frame carries title, artist and videoId; the plain http artwork is left out,
        // while an https artwork URL is sent as thumb.
        val playing = NowPlaying("T", "A", "http://plain.jpg", true, 0, 0)
        assertEquals("""{"t":"presence","playing":true,"title":"T","artist":"A","videoId":"v1"}""",
            SocialLogic.presence(playing, "v1").toString())
        assertEquals("https://a.jpg", SocialLogic.presence(playing.copy(artworkUrl = "https://a.jpg"), null).getString("thumb"))
        // When nothing is playing, or no track is given, the frame holds only t and playing false.
        assertEquals("""{"t":"presence","playing":false}""", SocialLogic.presence(playing.copy(playing = false), "v1").toString())
        assertEquals("""{"t":"presence","playing":false}""", SocialLogic.presence(null, null).toString())
        // A non-empty server error is returned as it is; an empty one maps 401 to unauthorized,
        // 429 to rate_limited and other statuses to failed, as does a missing body.
        assertEquals("name_taken", SocialLogic.errorOf(409, JSONObject("{\"error\":\"name_taken\"}")))
        assertEquals(listOf("unauthorized", "rate_limited", "failed", "failed"),
            listOf(401, 429, 500).map { SocialLogic.errorOf(it, JSONObject("{\"error\":\"\"}")) } + SocialLogic.errorOf(400, null))
        // A title made only of whitespace counts as not playing.
        assertFalse(SocialLogic.presence(playing.copy(title = " "), "v1").getBoolean("playing"))
    }
}

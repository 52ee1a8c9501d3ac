/*
 * Pins JamSync's pure rules with no Android in play: how join codes, video ids and playlist ids
 * are pulled from typed input, links and shared text; how session JSON becomes a State; how the
 * Clock turns local time into server time; and how decide, nudgeRate and userPick compare a target
 * with the page's local state. Every case calls a static function or value type with fixed inputs,
 * so each expectation can be traced by hand from its arguments.
 */
package de.melvelio.playtube

import de.melvelio.playtube.JamSync.Step
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** JamSync's rules: links and codes, the session state, the clock and what the page must do. */
class JamRulesTest {

    @Test
    fun codesAndVideoAndPlaylistIdsComeFromInputAndLinks() {
        // Codes come out upper-cased with spaces and the dash dropped, and from a link the segment
        // after /jam/ counts while the trailing slash, query and fragment are ignored.
        assertEquals("ABC234", JamSync.normalizeCode(" abc-234 "))
        assertEquals("ABC234", JamSync.normalizeCode("https://sync.example/jam/abc234/?x=1#y"))
        for (bad in listOf(null, "ABC23", "ABC2345", "ABC10I", "ABCD0O")) assertNull(bad, JamSync.normalizeCode(bad))

        val id = "dQw4w9WgXcQ"
        // The same 11-character id must come out of a bare id, a short link with a time, a watch
        // link whose v= is not first, music and mobile hosts, shorts, the nocookie embed, and a
        // live path without a scheme.
        for (link in listOf(id, "https://youtu.be/$id?t=3", "https://www.youtube.com/watch?feature=x&v=$id",
                "https://music.youtube.com/watch?v=$id&list=PLx", "https://m.youtube.com/shorts/$id",
                "https://www.youtube-nocookie.com/embed/$id", "youtube.com/live/$id")) {
            assertEquals(link, id, JamSync.parseVideoId(link))
        }
        // Refused: a foreign host, a v= value that is too short, a bare id with a character
        // outside the id alphabet, and a channel path even though its tail is 11 characters long.
        for (bad in listOf("https://vimeo.com/$id", "https://www.youtube.com/watch?v=short", "dQw4w9WgXc!",
                "https://www.youtube.com/channel/$id")) assertNull(bad, JamSync.parseVideoId(bad))

        val list = "PLrockclassics01"
        assertEquals(list, JamSync.parsePlaylistId("https://music.youtube.com/playlist?list=$list"))
        assertEquals(list, JamSync.parsePlaylistId("https://youtu.be/$id?list=$list"))
        // A leading VL before a list id is stripped, so the bare list id comes back.
        assertEquals(list, JamSync.parsePlaylistId("VL$list"))
        // The list must sit on a YouTube host, and a plain word is never taken for a list id.
        assertNull(JamSync.parsePlaylistId("https://example.com/playlist?list=$list"))
        assertNull(JamSync.parsePlaylistId("Playlistenname"))
        // The link may sit among other words, a line break and trailing spaces or punctuation.
        assertEquals(id, JamSync.videoIdFromSharedText("Hör mal\nhttps://youtu.be/$id  !"))
        // When shared text holds both a video link and a playlist link, the playlist id is
        // returned.
        assertEquals(list, JamSync.playlistIdFromSharedText("https://youtu.be/$id https://www.youtube.com/playlist?list=$list"))
        assertNull(JamSync.playlistIdFromSharedText("nur Text"))
    }

    @Test
    fun theStateIsDecodedAndTheTargetPositionRunsWithTheServerClock() {
        // Playback runs from 10 s at the server time 1000 ms, and the server clock reads 5000 ms.
        val state = JamSync.parseState(JSONObject("""{"code":"ABC234","you":"m1","hostId":"m1",
            |"members":[{"id":"m1","name":"Anna","client":"android","online":true,"host":true}],
            |"current":{"id":"i1","videoId":"v1","title":"T","dur":null,"by":"m1","byName":"Anna"},
            |"queue":[{"id":"i2","videoId":"v2","dur":180}],"playback":{"paused":false,"position":10,"ref":1000},
            |"serverNow":5000}""".trimMargin()))
        assertEquals(true, state.isHost)
        assertEquals(JamSync.Member("m1", "Anna", "android", true, true, false), state.members.single())
        // Fields missing from current become empty strings, and a null dur stays null instead of
        // turning into 0.
        assertEquals(JamSync.Item("i1", "v1", "T", "", "", null, "m1", "Anna"), state.current)
        assertEquals(180.0, state.queue.single().dur)
        // The target position is 10 + (5000 − 1000) / 1000 = 14 s while playing; the last field
        // carries the duration, null here.
        assertEquals(JamSync.Target("v1", "i1", 14.0, false, null), JamSync.target(state, 5000.0))
        // While paused the position stays at 10 s, whatever the time.
        assertEquals(10.0, JamSync.positionAt(state.playback.copy(paused = true), 9000.0), 0.0)
        assertNull(JamSync.target(state.copy(current = null), 0.0))
        // An empty object decodes to paused playback, so nothing starts on its own.
        assertEquals(true, JamSync.parseState(JSONObject("{}")).playback.paused)
    }

    @Test
    fun theClockKeepsTheQuickestOfItsLastSamples() {
        // hint(5000, 1000) sets the offset to server minus local, 4000, until real samples arrive.
        val clock = JamSync.Clock()
        clock.hint(5_000.0, 1_000.0)
        assertEquals(4_000.0, clock.offset, 0.0)
        // The expected offsets fit server time minus the midpoint of send and receive: the 200 ms
        // round trip gives 10100 − 100 = 10000, the 20 ms one gives 10000 − 1010 = 8990, and the
        // quicker sample wins.
        clock.add(0.0, 10_100.0, 200.0)
        clock.add(1_000.0, 10_000.0, 1_020.0)
        // A sample received before it was sent must not displace the 20 ms one, whatever server
        // time it carries.
        clock.add(2_000.0, 99_999.0, 1_000.0)
        assertEquals(10_000.0 - 1_010.0, clock.offset, 0.0)
        // Once samples exist, a later hint leaves the offset alone, so serverNow(3000) is 3000 +
        // 8990.
        clock.hint(0.0, 0.0)
        assertEquals(3_000.0 + 10_000.0 - 1_010.0, clock.serverNow(3_000.0), 0.0)
    }

    @Test
    fun smallDriftIsNudgedByRateWithHysteresis() {
        // The expected rates fit 1 − drift / 4: a positive drift slows the page and a negative one
        // speeds it up, but 0.05 s at rate 1.0 lies inside the dead band.
        assertEquals(1.0, JamSync.nudgeRate(0.05, 1.0), 0.0)
        assertEquals(0.98, JamSync.nudgeRate(0.08, 1.0), 0.0)
        // Already nudged to 0.98, a 0.04 s drift still gets 0.99 instead of snapping back to 1.0;
        // that is the hysteresis.
        assertEquals(0.99, JamSync.nudgeRate(0.04, 0.98), 0.0)
        // A 2 s lag gives 1.08, not 1.5, and a NaN drift resets to 1.0.
        assertEquals(1.08, JamSync.nudgeRate(-2.0, 1.0), 0.0)
        assertEquals(1.0, JamSync.nudgeRate(Double.NaN, 1.0), 0.0)
    }

    @Test
    fun decideBringsThePageToTheSession() {
        // The wanted state is v1 at 50 s, playing, 200 s long, and the page is on v1 at 50 s,
        // playing.
        val want = JamSync.Target("v1", "i1", 50.0, false, 200.0)
        val local = JamSync.Local("v1", 50.0, false)
        // With no target the page is paused if it plays and left alone if it is already paused.
        assertEquals(listOf(Step.Pause), JamSync.decide(null, local))
        assertEquals(emptyList<Step>(), JamSync.decide(null, local.copy(paused = true)))
        // Another video is loaded at the target position as a single step.
        assertEquals(listOf(Step.Load("v1", 50.0)), JamSync.decide(want, local.copy(videoId = "v0")))
        // A negative position loads the video at 0 and holds it paused; with the video already
        // playing, the order is pause, then seek to 0.
        assertEquals(listOf(Step.Load("v1", 0.0), Step.Pause), JamSync.decide(want.copy(pos = -1.0), JamSync.Local(null, 0.0, true)))
        // With 2 s left of 200 no new load is started; the page is only paused.
        assertEquals(listOf(Step.Pause), JamSync.decide(want.copy(pos = 198.0), local.copy(videoId = "v0")))
        assertEquals(emptyList<Step>(), JamSync.decide(want, local))
        // Ten seconds behind and paused: seek 0.2 s ahead of the target, to 50.2, then play.
        assertEquals(listOf(Step.Seek(50.2), Step.Play), JamSync.decide(want, local.copy(pos = 40.0, paused = true)))
        // When the target is paused the seek goes to exactly 50, with no lead, and the page is
        // paused.
        assertEquals(listOf(Step.Seek(50.0), Step.Pause), JamSync.decide(want.copy(paused = true), local.copy(pos = 55.0)))
        // 0.1 s ahead gives rate 1 − 0.1 / 4 = 0.975; 0.01 s off while at 0.975 goes back to 1.0.
        assertEquals(listOf(Step.Rate(0.975)), JamSync.decide(want, local.copy(pos = 50.1)))
        assertEquals(listOf(Step.Rate(1.0)), JamSync.decide(want, local.copy(pos = 50.01, rate = 0.975)))
        // Near the end, at 198.5 wanted against 199.9 on the page, nothing is corrected.
        assertEquals(emptyList<Step>(), JamSync.decide(want.copy(pos = 198.5), local.copy(pos = 199.9)))
        assertEquals(listOf(Step.Pause, Step.Seek(0.0)), JamSync.decide(want.copy(pos = -1.0), local))
        // 199.5 s of 200 counts as the end; a duration of 0 never does.
        assertEquals(true, JamSync.reachedEnd(local.copy(pos = 199.5), 200.0, false))
        assertEquals(false, JamSync.reachedEnd(local.copy(pos = 199.0), 0.0, false))
    }

    @Test
    fun onlyAVideoTheUserStartedCountsAsTheirPick() {
        val item = JamSync.Item("i1", "dQw4w9WgXcQ", "", "", "", 200.0, "", "")
        // The session's current video is 200 s long and playing at 10 s, with one different video
        // queued.
        val state = JamSync.State("ABC234", "m1", "m1", false, true, true, emptyList(), item,
            listOf(item.copy(id = "i2", videoId = "kJQP7kiw5Fk")), emptyList(), JamSync.Playback(false, 10.0, 0.0), 0.0)
        val want = JamSync.target(state, 0.0)
        val mine = JamSync.Local("YQHsXMglC9A", 3.0, false)
        // A different video that the page plays on its own counts as the user's pick; if it
        // matches the last argument, that pick is not returned.
        assertEquals("YQHsXMglC9A", JamSync.userPick(state, want, mine, null))
        assertNull(JamSync.userPick(state, want, mine, "YQHsXMglC9A"))
        // No pick while the page is paused, when it plays the queued video, when the target is 2 s
        // from its end, or when the id is not 11 characters long.
        assertNull(JamSync.userPick(state, want, mine.copy(paused = true), null))
        assertNull(JamSync.userPick(state, want, mine.copy(videoId = "kJQP7kiw5Fk"), null))
        assertNull(JamSync.userPick(state, want!!.copy(pos = 198.0), mine, null))
        assertNull(JamSync.userPick(state, want, mine.copy(videoId = "kurz"), null))
    }

    @Test
    fun playerScriptsAreWholeAndBounded() {
        // The play script calls the player's playVideo when it exists and otherwise plays the
        // first video element, all inside one self-calling function.
        assertEquals("(function(){var p=document.getElementById('movie_player');" +
            "if(p&&typeof p.playVideo==='function'){p.playVideo();return;}" +
            "var v=p&&p.querySelector('video')||document.querySelector('video');if(v){v.play();}})();",
            JamSync.playScript(true))
        // A rate of 9 is cut to 2.0 and a seek to −5 s becomes 0.0.
        assertEquals(true, JamSync.rateScript(9.0).endsWith("v.playbackRate=2.0;}})();"))
        assertEquals(true, JamSync.seekScript(-5.0).contains("var s=0.0;"))
        // Seconds are floored, so 59.9 gives 0:59, and from an hour on the form is h:mm:ss.
        assertEquals(listOf("0:59", "1:00:00"), listOf(59.9, 3600.0).map(JamSync::formatTime))
    }
}

/*
 * Checks the plain rules behind the main screen: how NowPlaying reads the page's state, how
 * PlayHistory counts listening time and reads and writes its JSON, how SleepTimer steps toward a
 * stop, how DiagReport scrubs and collects log lines, how UpdateChecker picks a release and how
 * PresencePlan follows playback. Every clock value is passed in, so each expected number can be
 * traced from the arguments.
 */
package de.melvelio.playtube

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the main screen's jobs rest on. */
class MainRulesTest {

    @Test
    fun nowPlayingReadsThePagesStateAndRejectsWhatIsNoObject() {
        // The page state arrives as a JSON string quoted once more, and parse unwraps it.
        val inner = JSONObject().put("title", " Hello ").put("artist", "Adele • 25").put("artwork", "data:x")
            .put("playing", true).put("currentTime", 1.5).put("duration", -3).put("likeStatus", "null")
        val parsed = NowPlaying.parse(JSONObject.quote(inner.toString()))!!
        // The title is trimmed, the artist is cut at the bullet, a data: artwork becomes null, 1.5
        // s becomes 1500 ms, a negative duration becomes 0 and likeStatus "null" becomes null.
        assertEquals(NowPlaying("Hello", "Adele", null, true, 1500, 0, null), parsed)
        assertEquals("https://a/b.jpg", NowPlaying.parse("{\"title\":\"x\",\"artwork\":\"https://a/b.jpg\"}")!!.artworkUrl)
        // Without a title there is no track, even when an artist is present.
        assertFalse(NowPlaying.parse("{\"artist\":\"x\"}")!!.hasTrack)
        // Null, empty, a JSON null, an array, a number, a quoted non-JSON string and broken JSON
        // all give null.
        for (raw in listOf(null, "", "null", "[1]", "42", "\"not json\"", "{broken")) assertNull(raw, NowPlaying.parse(raw))
    }

    private fun song(title: String, duration: Long = 200_000, playing: Boolean = true) =
        NowPlaying(title, "A", "https://x/$title.jpg", playing, 0, duration)

    @Test
    fun playHistoryCountsListeningTimeCappedPerTickAndHalfOfShortTracks() {
        val history = PlayHistory()
        // Trace: 0 starts, 25 s adds the capped 10 s, the paused tick adds 0, three ticks of 5 s
        // reach 25 s, and the next 5 s reach 30 s and create the entry.
        assertFalse(history.observe("aaaaaaaaaaa", song("A"), true, 0, 1000))
        // A 25 s gap counts only 10 s; pauses count nothing.
        assertFalse(history.observe("aaaaaaaaaaa", song("A"), true, 25_000, 1000))
        assertFalse(history.observe("aaaaaaaaaaa", song("A", playing = false), false, 35_000, 1000))
        var now = 35_000L
        repeat(3) { now += 5_000; history.observe("aaaaaaaaaaa", song("A"), true, now, 1000) }
        assertTrue(history.entries.isEmpty())
        now += 5_000
        assertTrue(history.observe("aaaaaaaaaaa", song("A"), true, now, 1000))
        assertEquals(listOf(30), history.entries.map { it.listened })
        // Listening on only marks the entry; the write comes when the track changes.
        now += 5_000
        assertFalse(history.observe("aaaaaaaaaaa", song("A"), true, now, 1000))
        // Changing to another video returns true, the write, with the first video's 35 s recorded;
        // the 40 s track is kept after only about 25 s of listening.
        assertTrue(history.observe("bbbbbbbbbbb", song("B", duration = 40_000), true, now + 1, 2000))
        assertEquals(35, history.entries.single().listened)
        repeat(5) { now += 5_000; history.observe("bbbbbbbbbbb", song("B", duration = 40_000), true, now, 2000) }
        assertEquals(listOf("A", "B"), history.entries.map { it.title })
        // Search ignores leading spaces and case, and an empty search lists the newest entries
        // first.
        assertEquals(listOf("B"), history.search(" b").map { it.title })
        assertEquals(listOf("B", "A"), history.search("").map { it.title })
    }

    @Test
    fun playHistoryRoundTripsAndReadsTheDesktopsHistory() {
        // Entries with an empty videoId and the bare 7 are dropped, and an http artwork becomes
        // null.
        val restored = PlayHistory.fromJson("""[{"videoId":"","title":"x"},{"videoId":"v1","title":"T",
            |"artwork":"http://plain","playedAt":5,"listened":31},7]""".trimMargin())
        assertEquals(listOf(HistoryEntry("v1", "T", "", null, 5, 31)), restored.entries)
        // Writing and reading back gives the same entries, and text that is no array gives none.
        assertEquals(restored.entries, PlayHistory.fromJson(restored.toJson()).entries)
        assertTrue(PlayHistory.fromJson("{not an array").entries.isEmpty())
        // An id containing a space is refused; the desktop's playedAt in seconds becomes ms, 10 to
        // 10000, its thumbnail becomes the artwork and listened starts at 0.
        val pc = PlayHistory.parsePcHistory(JSONObject("""{"history":[{"videoId":"a b","title":"x"},
            |{"videoId":"ok_-1","title":"T","playedAt":10,"thumbnail":"https://t"}]}""".trimMargin()))
        assertEquals(listOf(HistoryEntry("ok_-1", "T", "", "https://t", 10_000, 0)), pc)
    }

    @Test
    fun sleepTimerFadesStopsAndWaitsForATrackChange() {
        // A timer of 0 minutes started at 1000 still runs 60 s, so it ends at 61000; at 60999 one
        // second is left, since the count rounds up.
        val timer = SleepTimer.minutes(0, 1_000)
        assertEquals(60L, timer.remainingSeconds(1_000))
        assertEquals(1L, timer.remainingSeconds(60_999))
        assertEquals(SleepTimer.Step.Wait, timer.tick(1_000, null))
        // 7.5 s before the end the volume fades to half, and at the end the step is Stop.
        assertEquals(SleepTimer.Step.Fade(0.5), timer.tick(61_000 - 7_500, null))
        assertEquals(SleepTimer.Step.Stop, timer.tick(61_000, null))
        // 99999 minutes are held at 24 hours.
        assertEquals(24 * 3600L, SleepTimer.minutes(99_999, 0).remainingSeconds(0))

        // The end-of-track timer has no remaining time (−1); it remembers the first video id it
        // sees, ignores null and stops once the id changes.
        val end = SleepTimer.endOfTrack(null)
        assertTrue(end.endOfTrack)
        assertEquals(-1L, end.remainingSeconds(0))
        assertEquals(SleepTimer.Step.Wait, end.tick(0, "a"))
        assertEquals(SleepTimer.Step.Wait, end.tick(0, null))
        assertEquals(SleepTimer.Step.Stop, end.tick(0, "b"))
        // Formats as h:mm:ss or m:ss, and a negative value shows as 0:00.
        assertEquals(listOf("1:02:05", "1:05", "0:00"), listOf(3725L, 65L, -4L).map(SleepTimer::format))
    }

    @Test
    fun diagReportsLeaveNoSecretsAndCollectOnlyNewLines() {
        // Query strings, token and Bearer values, e-mail addresses, JSON title values,
        // 11-character ids, long hex runs and cookie headers are each replaced by a marker;
        // HelloWorlds is kept though it has 11 characters.
        val clean = DiagReport.sanitize("GET https://h/p?q=me token=abc Bearer xyz von a.b@c.de " +
            "{\"title\":\"Song \\\"x\\\"\"} id aB3dE5gH7jK HelloWorlds 2f9a8c7d6e5b4a3f2e1d0c Cookie: s=1")
        assertEquals("GET https://h/p?[…] token=[entfernt] Bearer [entfernt] von [e-mail] " +
            "{\"title\":\"[entfernt]\"} id [video] HelloWorlds [id] cookie [entfernt]", clean)
        assertEquals(DiagReport.MAX_LINE_CHARS, DiagReport.sanitize("x".repeat(900)).length)
        // Eleven letters or eleven digits alone do not count as a video id.
        assertFalse(DiagReport.looksLikeVideoId("Application"))
        assertFalse(DiagReport.looksLikeVideoId("12345678901"))

        // 305 lines stamped 101 to 405, then one line without a stamp and one with a broken stamp.
        val log = (1..305).joinToString("\n") { "[${100 + it}] Zeile $it" } + "\nohne Stempel\n[x] kaputt"
        val collected = DiagReport.collect(log, 101)
        assertEquals(DiagReport.MAX_LINES, collected.lines.size)
        assertEquals("[106] Zeile 6", collected.lines.first())
        assertEquals(405L, collected.latest)
        // With nothing newer than 500 the list is empty and latest stays 500.
        assertEquals(DiagReport.Collected(emptyList(), 500), DiagReport.collect(log, 500))
        val report = DiagReport.build("id", "1", "15", "Pixel", listOf("ok", "Upload failed"), "n")
        // Only lines that read as errors go into errors.
        assertEquals("[\"Upload failed\"]", report.getJSONArray("errors").toString())
        assertEquals(listOf("manuell gesendet (keine neuen Einträge)", "manuell gesendet", ""),
            listOf(DiagReport.note(true, true), DiagReport.note(true, false), DiagReport.note(false, true)))
    }

    @Test
    fun updateCheckPicksTheNewestAndroidReleaseOnly() {
        // Ignored: the draft, the desktop tag and the non-numeric beta tag.
        val json = """[{"tag_name":"9.9.9-android","draft":true},{"tag_name":"3.0.0-desktop"},
            |{"tag_name":"beta-android"},{"tag_name":"1.12.0-android"},
            |{"tag_name":"1.12.0-android","html_url":"https://other"},{"tag_name":"1.2.10-android","html_url":"https://r/1"}]""".trimMargin()
        val latest = UpdateChecker.pickLatest(json, "https://srv", "o/r")!!
        // 1.12.0 beats 1.2.10 by number, not by text, and the expected link is built from server,
        // repo slug and tag.
        assertEquals(UpdateChecker.Release("1.12.0-android", listOf(1, 12, 0), "https://srv/o/r/releases/tag/1.12.0-android"), latest)
        assertNull(UpdateChecker.pickLatest("{}", "s", "r"))
        assertNull(UpdateChecker.pickLatest("[{\"tag_name\":\"1.0.0\"}]", "s", "r"))
        // Missing parts read as 0, so 1.2.1 is newer than 1.2 and 1.2 is not newer than 1.2.0.
        assertTrue(UpdateChecker.isNewer(listOf(1, 2, 1), listOf(1, 2)))
        assertFalse(UpdateChecker.isNewer(listOf(1, 2), listOf(1, 2, 0)))
        assertFalse(UpdateChecker.isNewer(listOf(1, 9, 9), listOf(2, 0, 0)))
    }

    @Test
    fun presencePlansFollowWhatPlaysAndIgnoreClockNoise() {
        val info = NowPlaying("T", "A", null, true, 30_000, 200_000)
        val plan = PresencePlan.from(info, 100_000)!!
        // start = now − position = 100000 − 30000 = 70000 and end = start + duration = 270000; the
        // blank third field is the artwork, since info has none.
        assertEquals(PresencePlan("T", "A", "", 70_000, 270_000), plan)
        // A zero duration gives end 0; paused or blank-titled playback gives no plan.
        assertEquals(0L, PresencePlan.from(info.copy(durationMs = 0), 100_000)!!.endMs)
        assertNull(PresencePlan.from(info.copy(playing = false), 100_000))
        assertNull(PresencePlan.from(info.copy(title = " "), 100_000))
        // At 101500 with position 31400 the start is 70100, 100 ms off, and still counts as the
        // same plan; position 90000 moves the start to 11500 and does not.
        assertTrue(plan.sameAs(PresencePlan.from(info.copy(positionMs = 31_400), 101_500)))
        assertFalse(plan.sameAs(PresencePlan.from(info.copy(positionMs = 90_000), 101_500)))
        assertFalse(plan.sameAs(plan.copy(state = "B")))
        assertFalse(plan.sameAs(null))
    }
}

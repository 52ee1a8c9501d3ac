/*
 * Plain JVM tests of PcRemote's pure helpers: parsing the desktop's status, queue and playlist
 * replies, recognising a reply for an unknown command, and formatting times.
 */
package de.melvelio.playtube

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the PC remote's jobs rest on: reading the desktop's replies. */
class PcRulesTest {

    @Test
    fun statusReplyBecomesTheStateWithDefaultsForMissingOrOddFields() {
        // A reply without a state object yields null instead of a state filled with defaults.
        assertNull(PcRemote.parseState(JSONObject("{\"ok\":true}")))
        // A volume of 250 is clamped to 100, a non-numeric position becomes 0.0, a missing
        // visibleTab takes the activeTab, and a null sleepTimer stays null.
        val sparse = PcRemote.parseState(JSONObject("""{"state":{"activeTab":"youtube","volume":250,
            |"position":"x","sleepTimer":null}}""".trimMargin()))!!
        assertEquals(PcState("youtube", "youtube", "", "", "", false, 0.0, 0.0, 100, false, "", null), sparse)
        // A volume of -5 is clamped to 0, and an integer duration of 200 is read as 200.0.
        val full = PcRemote.parseState(JSONObject("""{"state":{"activeTab":"music","visibleTab":"youtube",
            |"title":"T","subtitle":"S","thumbnail":"https://t","playing":true,"position":12.5,"duration":200,
            |"volume":-5,"liked":true,"repeatMode":"ONE","sleepTimer":-1}}""".trimMargin()))!!
        assertEquals(PcState("music", "youtube", "T", "S", "https://t", true, 12.5, 200.0, 0, true, "ONE", -1L), full)
    }

    @Test
    fun queueAndPlaylistsSkipWhatCannotBePlayed() {
        // The bare number 3 is skipped, missing fields default to "" and false, and a reply with
        // no items array gives an empty list.
        val queue = PcRemote.parseQueue(JSONObject("""{"items":[{"title":"A","current":true},3,{"title":"B"}]}"""))
        assertEquals(listOf(QueueItem("A", "", "", true), QueueItem("B", "", "", false)), queue)
        assertTrue(PcRemote.parseQueue(JSONObject("{}")).isEmpty())
        // Playlists without an id are dropped, and one without a title falls back to its id.
        val lists = PcRemote.parsePlaylists(JSONObject("""{"playlists":[{"title":"kein id"},{"id":"PL1"},{"id":"PL2","title":"Party"}]}"""))
        assertEquals(listOf(PcPlaylist("PL1", "PL1"), PcPlaylist("PL2", "Party")), lists)
    }

    @Test
    fun anOldDesktopsAnswerIsToldApartAndTimesRead() {
        assertTrue(PcRemote.isUnknownCommand("Unknown command: history"))
        assertFalse(PcRemote.isUnknownCommand("Falscher Code"))
        assertFalse(PcRemote.isUnknownCommand(null))
        // Negative and NaN inputs give 0:00, fractions are cut (200.9 gives 3:20), and hours
        // appear once past 3600 (3601 gives 1:00:01).
        assertEquals(listOf("0:00", "3:20", "1:00:01", "0:00"),
            listOf(-2.0, 200.9, 3601.0, Double.NaN).map(PcRemote::formatTime))
    }
}

/*
 * Drives JamActivity and MainActivity under Robolectric against a SyncServer stub whose url is
 * placed into JamHub.server as each test instance is built. Helpers type into and tap views, read
 * list rows as their visible texts, and poll with waitFor until JamHub.state, a Peer's last state
 * or a status text matches, because server replies arrive asynchronously. Peer objects join as
 * further members over the same protocol, so host rights, kicks and hand-overs can be checked from
 * both sides. tearDown closes every built screen, leaves any open jam and stops the server, so no
 * session carries over into the next test.
 */
package de.melvelio.playtube

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.melvelio.playtube.stubs.SyncServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class JamTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server and
     * points JamHub at it.
     */
    private val sync = SyncServer().start().also { JamHub.server = it.url }
    /**
     * Every built activity is recorded here so tearDown can take it through pause, stop and
     * destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        // leave() is called only when a jam is still open, since kicked or ended tests already
        // cleared the state.
        if (JamHub.state != null) JamHub.leave()
        sync.stop()
    }

    /**
     * setup() takes the activity through create, start and resume before the test touches its
     * views.
     */
    private fun jamScreen(intent: Intent = Intent(app, JamActivity::class.java)): JamActivity =
        Robolectric.buildActivity(JamActivity::class.java, intent).setup().also { screens += it }.get()

    private fun JamActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun JamActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Clicks the view and then calls idle(), so the assertions that follow read the screen after
     * the click.
     */
    private fun JamActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Rows of a list on the Jam screen, each as its visible texts. */
    private fun JamActivity.rows(id: Int): List<List<String>> = findViewById<LinearLayout>(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).texts() }
    }

    /**
     * Picks the first row whose texts include the title and clicks its child showing the action
     * text; first() throws when no row matches.
     */
    private fun JamActivity.rowAction(list: Int, title: String, action: String) {
        val container = findViewById<LinearLayout>(list)
        (0 until container.childCount).map { container.getChildAt(it) }
            .first { title in it.texts() }.withText(action).performClick()
        idle()
    }

    /**
     * Presses the positive button of the most recent dialog, the confirmation that kick, hand-over
     * and end ask for.
     */
    private fun confirm() {
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Starting is asynchronous, so this returns only once JamHub holds a state.
     */
    private fun started(screen: JamActivity, name: String = "Anna") {
        screen.type(R.id.jamName, name)
        screen.tap(R.id.jamStart)
        waitFor("jam started") { JamHub.state != null }
    }

    /**
     * Joins the jam with the given code as another member by sending a join message.
     */
    private fun peer(code: String, name: String = "Bea") =
        Peer.jam(sync.url, JSONObject().put("t", "join").put("code", code).put("name", name))

    /**
     * Polls until JamHub's state exists and passes the check; what only names the wait.
     */
    private fun jamState(what: String, check: (JamSync.State) -> Boolean) =
        waitFor(what) { JamHub.state?.let(check) == true }

    private fun peerState(peer: Peer, what: String, check: (JSONObject) -> Boolean) =
        waitFor(what) { peer.state?.let(check) == true }

    @Test
    fun startAJamSeeItsCodeAndLinkThenJoinOthersByCodeAndByLink() {
        val screen = jamScreen()
        started(screen)
        val code = JamHub.code!!
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.jamPanel).visibility)
        // The code is shown split three plus three with a space, and the link is the server url,
        // /jam/ and the code.
        assertEquals("${code.take(3)} ${code.drop(3)}", screen.text(R.id.jamInviteCode))
        assertEquals("${sync.url}/jam/$code", screen.text(R.id.jamInviteLink))
        screen.tap(R.id.jamCopy)
        assertEquals("${sync.url}/jam/$code",
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Link kopiert", lastToast())
        screen.tap(R.id.jamShare)
        // The started activity carries the share intent in EXTRA_INTENT, so the text is read from
        // that inner intent.
        val shared = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hör mit mir im Jam: ${sync.url}/jam/$code (Code ${code.take(3)} ${code.drop(3)})",
            shared.getStringExtra(Intent.EXTRA_TEXT))
        screen.tap(R.id.jamLeave)
        assertEquals("Du hast den Jam verlassen.", screen.text(R.id.jamStatus))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.jamSetup).visibility)

        // A peer creates its own jam here so the screen has a real code to join.
        val host = Peer.jam(sync.url, JSONObject().put("t", "create").put("name", "Bea"))
        waitFor("peer's jam") { host.state != null }
        val other = host.state!!.getString("code")
        // A malformed code is refused locally with a status text.
        screen.type(R.id.jamCode, "xyz")
        screen.tap(R.id.jamJoin)
        assertEquals("Das ist kein gültiger Jam-Code.", screen.text(R.id.jamStatus))
        // A well-formed code that is surely not the peer's: AAAAAA unless that is the real one,
        // then BBBBBB.
        screen.type(R.id.jamCode, if (other == "AAAAAA") "BBBBBB" else "AAAAAA")
        screen.tap(R.id.jamJoin)
        waitFor("unknown code") { screen.text(R.id.jamStatus) == "Diesen Jam gibt es nicht (mehr)." }

        // The real code typed lower-case with dashes, as in abc-def, must still be accepted.
        screen.type(R.id.jamCode, other.lowercase().chunked(3).joinToString("-"))
        screen.tap(R.id.jamJoin)
        jamState("joined by code") { it.code == other && it.members.size == 2 }
        // Each row starts with an initial, the name and the client with its role; the host that
        // created the jam is listed first and the local member is marked (du).
        assertEquals(listOf(listOf("B", "Bea", "Web · Host"), listOf("A", "Anna (du)", "Android")),
            screen.rows(R.id.jamMembers).map { it.take(3) })
        screen.tap(R.id.jamLeave)
        // Joining also works with a full invite link that has a trailing slash.
        screen.type(R.id.jamCode, "${sync.url}/jam/$other/")
        screen.tap(R.id.jamJoin)
        jamState("joined by link") { it.code == other && it.members.size == 2 }
    }

    @Test
    fun theSharedQueueTakesLinksIdsPlaylistsSearchResultsAndSharedText() {
        val screen = jamScreen()
        started(screen)
        fun add(text: String) {
            screen.type(R.id.jamAddInput, text)
            screen.tap(R.id.jamAddButton)
        }
        // With nothing playing, the first added video becomes current and starts playing instead
        // of being queued.
        add("https://music.youtube.com/watch?v=dQw4w9WgXcQ&si=x")
        jamState("first song playing") { it.current?.videoId == "dQw4w9WgXcQ" && !it.playback.paused }
        assertEquals("Never Gonna Give You Up", screen.text(R.id.jamNowTitle))
        // An empty queue shows a single row holding the empty note.
        assertEquals(listOf(listOf("Die Warteschlange ist leer.")), screen.rows(R.id.jamQueue))
        screen.type(R.id.jamAddInput, "kJQP7kiw5Fk")
        // The keyboard's GO action adds the input just like the button.
        screen.findViewById<EditText>(R.id.jamAddInput).onEditorAction(EditorInfo.IME_ACTION_GO)
        // A playlist link adds its items, so the queue reaches three: the id from above plus two
        // playlist items.
        add("https://www.youtube.com/playlist?list=PLrockclassics01")
        jamState("queued") { it.queue.size == 3 }
        waitFor("playlist note") { screen.text(R.id.jamStatus) == "Playlist wird hinzugefügt …" }
        // Input that is no id or link becomes a search, and each result row shows title, artist
        // and an add button.
        add("adele")
        waitFor("search results") { screen.rows(R.id.jamResults).isNotEmpty() }
        assertEquals(listOf("Hello", "Adele", "Hinzufügen"), screen.rows(R.id.jamResults).single())
        screen.rowAction(R.id.jamResults, "Hello", "Hinzufügen")
        jamState("search result queued") { it.queue.map { i -> i.title } ==
            listOf("Despacito", "Bohemian Rhapsody", "Smells Like Teen Spirit", "Hello") }
        // The queue row's second text joins the artist with who added the video.
        assertEquals(listOf("Despacito", "Luis Fonsi · von Anna", "Jetzt spielen", "Entfernen"),
            screen.rows(R.id.jamQueue)[0])

        screen.rowAction(R.id.jamQueue, "Bohemian Rhapsody", "Entfernen")
        jamState("removed") { it.queue.size == 3 && it.queue.none { i -> i.title == "Bohemian Rhapsody" } }
        screen.rowAction(R.id.jamQueue, "Hello", "Jetzt spielen")
        // Playing a queued item now moves the previous current video into the history.
        jamState("played now") { it.current?.title == "Hello" && it.history.last().title == "Never Gonna Give You Up" }

        // A second JamActivity started with ACTION_SEND text queues the link found in that text
        // into the running jam.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Hör mal: https://youtu.be/9bZkp7q19f0?t=4 !")
        screens += Robolectric.buildActivity(JamActivity::class.java, share).setup()
        jamState("shared link queued") { it.queue.any { i -> i.videoId == "9bZkp7q19f0" } }
        assertEquals("Geteilter Link wird hinzugefügt", lastToast())
    }

    @Test
    fun thePageFollowsTheSessionAndItsOwnPicksAndEndsReachTheSession() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        val web = main.findViewById<WebView>(R.id.webView)
        val add = JSONObject().put("t", "add").put("videoId", "dQw4w9WgXcQ")
        // Starts a jam whose opening message adds a video, so the session is playing at once.
        JamHub.start("Anna", add)
        jamState("playing") { it.current?.videoId == "dQw4w9WgXcQ" && !it.playback.paused }
        val bea = peer(JamHub.code!!)
        peerState(bea, "Bea joined") { it.getJSONArray("members").length() == 2 }
        JamHub.send("add") { put("videoId", "kJQP7kiw5Fk") }
        jamState("queued") { it.queue.size == 1 }

        /** One sync tick: the page reports [frame] and gets back what JamHub decided. */
        fun sync(id: String?, at: Double, paused: Boolean, more: JSONObject.() -> Unit = {}) {
            idle(700)
            web.answer(JamSync.PROBE, JSONObject().put("id", id ?: JSONObject.NULL).put("t", at).put("d", 213.0)
                .put("paused", paused).put("ended", false).put("rate", 1.0).put("ad", false).put("error", false).apply(more))
        }
        // A page with no video gets the session's watch url loaded.
        sync(null, 0.0, true)
        assertEquals(JamSync.watchUrl("dQw4w9WgXcQ"), shadowOf(web).lastLoadedUrl)
        // Right video but paused while the session plays, so the play script is sent.
        sync("dQw4w9WgXcQ", 0.0, true)
        assertEquals(JamSync.playScript(true), lastScript(web))

        // The play and pause command pauses the session itself, and then the playing page gets the
        // pause script.
        PlaybackHub.send(PlayerCommand.PlayPause)
        jamState("paused") { it.playback.paused }
        sync("dQw4w9WgXcQ", 5.0, false)
        assertEquals(JamSync.playScript(false), lastScript(web))
        // A plain member's seek is refused with not_allowed until the host allows control for all.
        bea.send("seek") { put("position", 100.0) }
        waitFor("Bea refused") { bea.last("error")?.optString("error") == "not_allowed" }
        JamHub.send("allControl") { put("value", true) }
        peerState(bea, "Bea may steer") { it.getBoolean("canControl") }
        bea.send("seek") { put("position", 100.0) }
        jamState("seeked") { it.playback.position == 100.0 }
        sync("dQw4w9WgXcQ", 5.0, true)
        // The session sits paused at 100 s and the page at 5 s, so a seek to exactly 100 is sent,
        // with no lead since the session is paused.
        assertEquals(JamSync.seekScript(100.0), lastScript(web))

        // A command other than play, pause or next goes straight to the page as its own script.
        PlaybackHub.send(PlayerCommand.Like)
        idle()
        assertEquals(MediaScripts.forCommand(PlayerCommand.Like), lastScript(web))
        // Next moves the session to the queued video, and the page, still on the old one, gets the
        // new watch url.
        PlaybackHub.send(PlayerCommand.Next)
        jamState("next") { it.current?.videoId == "kJQP7kiw5Fk" }
        sync("dQw4w9WgXcQ", 100.0, true)
        assertEquals(JamSync.watchUrl("kJQP7kiw5Fk"), shadowOf(web).lastLoadedUrl)

        // A video the page plays on its own, neither current nor queued, becomes the session's
        // current video and reaches the peer.
        sync("YQHsXMglC9A", 3.0, false) { put("title", "Hello"); put("artist", "Adele") }
        peerState(bea, "the page's pick joined") { it.getJSONObject("current").getString("videoId") == "YQHsXMglC9A" }
        JamHub.send("add") { put("videoId", "9bZkp7q19f0") }
        jamState("queued again") { it.queue.size == 1 }
        // An ended frame at 212.9 of 213 s moves the session on to the next queued video.
        sync("YQHsXMglC9A", 212.9, false) { put("ended", true) }
        jamState("moved on") { it.current?.videoId == "9bZkp7q19f0" }

        val screen = jamScreen()
        val seek = screen.findViewById<SeekBar>(R.id.jamSeek)
        // The seek bar follows the session clock, and the time label shows the same whole seconds
        // as 0:0N.
        waitFor("the Jam's time moves on", tickMs = 1000) { seek.progress > 0 }
        assertEquals("0:0${seek.progress}", screen.text(R.id.jamTime))
        PlaybackHub.send(PlayerCommand.PlayPause)
        jamState("paused again") { it.playback.paused }
        // After pausing, the label must stay the same across real and simulated time.
        val held = screen.text(R.id.jamTime)
        Thread.sleep(1100)
        idle(1000)
        assertEquals(held, screen.text(R.id.jamTime))
    }

    @Test
    fun hostKicksMakesHostAllowsControlEndsAndEveryEndIsShownAndADropReconnects() {
        val screen = jamScreen()
        started(screen)
        var bea = peer(JamHub.code!!)
        jamState("Bea in") { it.members.size == 2 }
        // The host box is shown only while the local member is host.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.jamHostBox).visibility)
        // Allowing control for all gives the peer both canControl and allControl.
        screen.tap(R.id.jamAllControl)
        peerState(bea, "all may steer") { it.getBoolean("canControl") && it.getBoolean("allControl") }
        // Handing host rights to the peer asks for confirmation; afterwards the local member is no
        // longer host and the host box is gone.
        screen.rowAction(R.id.jamMembers, "Bea", "Zum Host machen")
        confirm()
        jamState("Bea hosts") { !it.isHost }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.jamHostBox).visibility)
        // The new host kicks the local member, which clears JamHub's state and shows the kicked
        // text.
        bea.send("kick") { put("memberId", JamHub.state!!.you) }
        waitFor("kicked") { JamHub.state == null }
        assertEquals("Du wurdest aus dem Jam entfernt.", screen.text(R.id.jamStatus))

        // Rejoining with the peer's code works after a kick.
        screen.type(R.id.jamCode, bea.state!!.getString("code"))
        screen.tap(R.id.jamJoin)
        jamState("back in") { it.members.size == 2 }
        bea.send("end")
        waitFor("host ended") { screen.text(R.id.jamStatus) == "Der Host hat den Jam beendet." }

        started(screen)
        // The member id is kept to check that a reconnect resumes the same membership.
        val me = JamHub.state!!.you
        bea = peer(JamHub.code!!)
        jamState("Bea in again") { it.members.size == 2 }
        // Dropped connections show the reconnecting text, then Verbunden, with the member id
        // unchanged.
        sync.dropJamConnections()
        waitFor("reconnecting") { screen.text(R.id.jamStatus) == "Verbindung wird wiederhergestellt …" }
        waitFor("reconnected", tickMs = 500) { screen.text(R.id.jamStatus) == "Verbunden" }
        assertEquals(me, JamHub.state!!.you)
        val cem = peer(JamHub.code!!, "Cem")
        jamState("Cem in") { it.members.size == 3 }
        // Removing a member asks for confirmation, and that member then receives ended with reason
        // kicked.
        screen.rowAction(R.id.jamMembers, "Cem", "Entfernen")
        confirm()
        waitFor("Cem kicked") { cem.last("ended")?.getString("reason") == "kicked" }
        // Ending the jam also asks for confirmation and clears the local state.
        screen.tap(R.id.jamEnd)
        confirm()
        waitFor("ended") { screen.text(R.id.jamStatus) == "Der Jam ist vorbei." }
        assertTrue(JamHub.state == null)

        // When the jam expires while the connection is down, the rejoin fails, the state is
        // cleared and the unknown-jam text is shown.
        started(screen)
        sync.dropJamConnections()
        waitFor("reconnecting") { screen.text(R.id.jamStatus) == "Verbindung wird wiederhergestellt …" }
        sync.expireJams()
        waitFor("the rejoin ends it", tickMs = 500) { JamHub.state == null }
        assertEquals("Diesen Jam gibt es nicht (mehr).", screen.text(R.id.jamStatus))
    }
}

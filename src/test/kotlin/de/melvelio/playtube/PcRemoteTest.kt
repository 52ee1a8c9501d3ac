/*
 * Exercises PcRemoteActivity under Robolectric against a DesktopPlayer listening locally, covering
 * discovery, pairing by code, mirroring and steering playback, the queue and playlist panel, the
 * sleep timer and history, replies from a desktop lacking commands, and the foreground service
 * with reconnecting. Each test opens screens through open(), which records their controllers so
 * tearDown can end them. PcSession is reached statically, so its phase, state and connection
 * outlive a single test; tearDown therefore disconnects it before stopping the desktop. Helpers
 * such as connected() and polled() read PcSession directly, so they confirm what the desktop
 * reported rather than only what a view shows.
 */
package de.melvelio.playtube

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.melvelio.playtube.stubs.DesktopPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser

/**
 * RobolectricTestRunner supplies Android framework classes on the JVM, so activities, dialogs and
 * services can be built without a device.
 */
@RunWith(RobolectricTestRunner::class)
class PcRemoteTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance per test method, so every test starts its own desktop; it is a
     * var because one test swaps in a desktop that lacks some commands.
     */
    private var desktop = DesktopPlayer().start()
    private val screens = mutableListOf<ActivityController<PcRemoteActivity>>()

    /**
     * Set before any test opens the remote, so discovery probes the loopback address, which is why
     * the first device row shows 127.0.0.1.
     */
    init {
        PcRemote.discoveryAddress = "127.0.0.1"
    }

    @After
    fun tearDown() {
        // Controllers are driven through pause, stop and destroy in lifecycle order, so no
        // activity from one test stays resumed into the next.
        screens.forEach { it.pause().stop().destroy() }
        PcSession.disconnect()
        desktop.stop()
    }

    /**
     * The default intent targets PcRemoteActivity directly; setup() takes the activity through
     * create, start and resume before it is returned.
     */
    private fun open(intent: Intent = Intent(app, PcRemoteActivity::class.java)): PcRemoteActivity =
        Robolectric.buildActivity(PcRemoteActivity::class.java, intent).setup().also { screens += it }.get()

    private fun <T : View> PcRemoteActivity.view(id: Int): T = findViewById(id)

    /**
     * Discovery fills the adapter only after the test starts, so this waits until at least one row
     * exists before handing the list back.
     */
    private fun deviceList(remote: PcRemoteActivity): ListView {
        val list = remote.view<ListView>(R.id.deviceList)
        waitFor("discovery") { list.adapter.count > 0 }
        return list
    }

    /**
     * Inflates the row with no view to reuse and collects its texts; for the first discovered
     * desktop this yields the device name followed by its address.
     */
    private fun rowTexts(list: ListView, row: Int) = list.adapter.getView(row, null, list).texts()

    /** Waits for the pairing prompt and answers it with [code]. */
    private fun pair(code: String) {
        // The prompt appears only once the desktop has been reached, so the test cannot read the
        // dialog immediately after tapping a row.
        waitFor("pairing prompt") { (latestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = latestDialog() as AlertDialog
        // single() also asserts that the prompt has exactly one text field and fails the test
        // otherwise.
        dialog.window!!.decorView.all(EditText::class.java).single().setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * All three conditions are required: CONNECTED alone could hold before the first status reply
     * filled in a title, or before the player panel was switched visible.
     */
    private fun connected(remote: PcRemoteActivity) {
        waitFor("connected", tickMs = 1_000) {
            PcSession.phase == PcSession.Phase.CONNECTED && PcSession.state.title.isNotEmpty() &&
                remote.view<View>(R.id.playerPanel).visibility == View.VISIBLE
        }
    }

    /**
     * Taps the first discovered desktop and answers with the code the desktop itself holds, so
     * every test that calls this starts from a live, paired session.
     */
    private fun paired(): PcRemoteActivity {
        val remote = open()
        deviceList(remote).performItemClick(null, 0, 0)
        pair(desktop.pairingCode)
        connected(remote)
        return remote
    }

    /** Waits until a poll shows what [check] asks for. */
    private fun polled(what: String, check: (PcState) -> Boolean) =
        waitFor(what, tickMs = 1_000) { check(PcSession.state) }

    @Test
    fun theLauncherShortcutOpensTheRemoteThatFindsDesktopsAndTakesATypedAddress() {
        // Reads the shortcuts resource as XML; because every intent tag overwrites target, only
        // the last intent's targetClass is kept.
        val xml = app.resources.getXml(R.xml.shortcuts)
        var target: String? = null
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                target = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass")
            }
        }
        assertEquals(PcRemoteActivity::class.java.name, target)
        // Opens the remote exactly as a launcher would, through a VIEW intent naming the class
        // found in the shortcut.
        val remote = open(Intent(Intent.ACTION_VIEW).setClassName(app, target!!))
        deviceList(remote)
        assertEquals(listOf("Wohnzimmer-PC", "127.0.0.1"), rowTexts(remote.view(R.id.deviceList), 0))
        assertEquals("Tippe auf einen PC, um ihn zu steuern", remote.view<TextView>(R.id.remoteStatus).text)

        // The manual path asks for an address, then must lead to a pairing prompt whose title
        // names that address.
        remote.view<View>(R.id.manualButton).performClick()
        val ask = latestDialog() as AlertDialog
        ask.window!!.decorView.all(EditText::class.java).single().setText("127.0.0.1")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue((latestDialog() as AlertDialog).window!!.decorView.texts().contains("Mit 127.0.0.1 koppeln"))
        pair(desktop.pairingCode)
        connected(remote)
        assertEquals("Wohnzimmer-PC", remote.view<TextView>(R.id.deviceName).text)
    }

    @Test
    fun pairingKeepsTheTokenAWrongCodeSaysSoAndAForgottenTokenAsksForANewCode() {
        val remote = open()
        deviceList(remote).performItemClick(null, 0, 0)
        // Chooses a code certain to differ from the desktop's: 111111 when the real code is
        // 000000, otherwise 000000.
        pair(if (desktop.pairingCode == "000000") "111111" else "000000")
        waitFor("wrong code") { remote.view<TextView>(R.id.remoteStatus).text == "Fehler: Falscher Code" }

        deviceList(remote).performItemClick(null, 0, 0)
        pair(desktop.pairingCode)
        connected(remote)
        // After a successful pairing the token is saved under "token:" plus the device name.
        val prefs = PcSession.prefs(remote)
        val token = prefs.getString("token:Wohnzimmer-PC", null)!!

        // Reconnecting to a known desktop has to reuse the saved token: no further dialog may be
        // shown and the stored token must stay the same.
        PcSession.disconnect()
        val prompts = ShadowDialog.getShownDialogs().size
        deviceList(remote).performItemClick(null, 0, 0)
        connected(remote)
        assertEquals(prompts, ShadowDialog.getShownDialogs().size)
        assertEquals(token, prefs.getString("token:Wohnzimmer-PC", null))

        // Once the desktop forgets its tokens, the next tap must raise exactly one new prompt and
        // the app must drop its stale token.
        PcSession.disconnect()
        desktop.forgetTokens()
        deviceList(remote).performItemClick(null, 0, 0)
        waitFor("new pairing prompt") { ShadowDialog.getShownDialogs().size == prompts + 1 }
        assertNull(prefs.getString("token:Wohnzimmer-PC", null))
        pair(desktop.pairingCode)
        connected(remote)
    }

    @Test
    fun playerPanelMirrorsTheDesktopAndItsButtonsSteerIt() {
        // The drawable's raw bytes are read once into an okio Buffer and then served as the cover
        // for every image request.
        val cover = app.resources.openRawResource(R.drawable.ic_jam).use { Buffer().readFrom(it) }
        val images = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Writing a Buffer body consumes it, so each response gets a clone; without that,
                // later requests would receive an empty body.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(cover.clone())
            }
            start()
        }
        LocalHttps.route("i.ytimg.com", images.url("/").toString().trimEnd('/'))
        val remote = paired()
        waitFor("cover") { remote.view<ImageView>(R.id.cover).drawable is BitmapDrawable }
        assertEquals("Bohemian Rhapsody", remote.view<TextView>(R.id.trackTitle).text)
        assertEquals("Queen", remote.view<TextView>(R.id.trackSubtitle).text)
        // The desktop reports a 240-second track, which formatTime renders as 4:00; 70 is the
        // desktop's starting volume.
        assertEquals("4:00", remote.view<TextView>(R.id.durationText).text)
        assertEquals(70, remote.view<SeekBar>(R.id.volumeBar).progress)

        // Each button sends a command, and the test waits for the next poll to confirm the
        // desktop's state before checking the views.
        remote.view<View>(R.id.playPauseButton).performClick()
        polled("playing") { it.playing }
        assertEquals("Pause", remote.view<View>(R.id.playPauseButton).contentDescription)
        remote.view<View>(R.id.nextButton).performClick()
        polled("next song") { it.title == "Smells Like Teen Spirit" }
        assertEquals("Smells Like Teen Spirit", remote.view<TextView>(R.id.trackTitle).text)
        remote.view<View>(R.id.likeButton).performClick()
        polled("liked") { it.liked }
        remote.view<View>(R.id.repeatButton).performClick()
        polled("repeat all") { it.repeatMode == "ALL" }
        remote.view<View>(R.id.tabYoutube).performClick()
        polled("youtube tab") { it.visibleTab == "youtube" }
        // The selected tab is drawn at full alpha and the other one at 0.45.
        assertEquals(1f, remote.view<View>(R.id.tabYoutube).alpha)
        assertEquals(0.45f, remote.view<View>(R.id.tabMusic).alpha)

        val position = remote.view<SeekBar>(R.id.positionBar)
        // Changing progress alone sends nothing; the test calls onStopTrackingTouch as a finished
        // drag would. The range 120..125 allows for playback advancing before the poll.
        position.progress = 120
        shadowOf(position).onSeekBarChangeListener.onStopTrackingTouch(position)
        polled("seek") { it.position in 120.0..125.0 }
        val volume = remote.view<SeekBar>(R.id.volumeBar)
        volume.progress = 30
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        polled("volume") { it.volume == 30 }
        // Pressing previous partway into a track restarts that same track, so the title stays the
        // same while the position drops below 5.
        remote.view<View>(R.id.previousButton).performClick()
        polled("back to the start") { it.position < 5 && it.title == "Smells Like Teen Spirit" }
        // After shuffle and a pause, the current title must not change.
        remote.view<View>(R.id.shuffleButton).performClick()
        remote.view<View>(R.id.playPauseButton).performClick()
        polled("paused, the same song after shuffling") { !it.playing && it.title == "Smells Like Teen Spirit" }
        images.shutdown()
    }

    @Test
    fun queueAndPlaylistsPlayWhatIsTapped() {
        val remote = paired()
        val list = remote.view<ListView>(R.id.itemList)
        // The desktop's queue holds two items, and tapping the second must make it the current
        // track.
        remote.view<View>(R.id.queueButton).performClick()
        waitFor("queue") { list.adapter.count == 2 }
        assertEquals("Warteschlange", remote.view<TextView>(R.id.listTitle).text)
        list.performItemClick(null, 1, 0)
        polled("queue item 2") { it.title == "Smells Like Teen Spirit" }
        // The row for the current track is marked by drawing its title in the brand_to color.
        waitFor("current marked", tickMs = 500) {
            val row = list.adapter.getView(1, null, list).findViewById<TextView>(R.id.rowTitle)
            row.currentTextColor == app.getColor(R.color.brand_to)
        }

        // Back closes the list panel instead of leaving the activity.
        remote.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, remote.view<View>(R.id.listPanel).visibility)
        remote.view<View>(R.id.playlistsButton).performClick()
        // Each playlist row shows only its title; tapping one plays it and closes the panel.
        waitFor("playlists") { list.adapter.count == 2 }
        assertEquals(listOf("Morgenmusik"), rowTexts(list, 0))
        assertEquals(listOf("Party"), rowTexts(list, 1))
        list.performItemClick(null, 1, 0)
        polled("playlist played") { it.title == "Despacito" }
        assertEquals(View.GONE, remote.view<View>(R.id.listPanel).visibility)
    }

    @Test
    fun desktopSleepTimerAndHistoryWhileAnOldDesktopIsToldApart() {
        val remote = paired()
        // The first sleep choice leaves about 900 seconds, so the poll accepts 890..900 and the
        // button shows 14:xx or 15:xx. The choice at index CHOICES.size, just after the timed
        // ones, selects the end of the track, which the desktop reports as -1.
        remote.view<View>(R.id.sleepButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        polled("sleep timer") { (it.sleepTimer ?: 0) in 890..900 }
        assertTrue(Regex("1[45]:\\d\\d").matches(remote.view<TextView>(R.id.sleepButton).text))
        remote.view<View>(R.id.sleepButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, SleepTimer.CHOICES.size, 0)
        polled("end of track") { it.sleepTimer == -1L }
        assertEquals("Titelende", remote.view<TextView>(R.id.sleepButton).text)

        remote.view<View>(R.id.nextButton).performClick()
        polled("next") { it.title == "Smells Like Teen Spirit" }
        remote.view<View>(R.id.historyButton).performClick()
        // The history list is shown in a framework AlertDialog, not the appcompat one used for the
        // other prompts.
        waitFor("history") { (latestDialog() as? android.app.AlertDialog) != null }
        val history = latestDialog().window!!.decorView.all(ListView::class.java).single()
        assertEquals(1, history.adapter.count)
        history.performItemClick(null, 0, 0)
        polled("played from history") { it.title == "Smells Like Teen Spirit" && it.position < 5 }

        PcSession.disconnect()
        desktop.stop()
        // This desktop lacks the sleep_timer, history and queue commands; history has to answer
        // with a toast and the queue with a message inside the list panel.
        desktop = DesktopPlayer(missing = setOf("sleep_timer", "history", "queue")).start()
        val old = paired()
        old.view<View>(R.id.historyButton).performClick()
        waitFor("too old") { lastToast() == "Die Playtube-Version auf dem PC kann das noch nicht." }
        old.view<View>(R.id.queueButton).performClick()
        waitFor("update hint") { old.view<TextView>(R.id.listMessage).text == "Bitte Playtube auf dem PC aktualisieren." }
    }

    @Test
    fun aForegroundNotificationRunsWhileConnectedAndADroppedLinkReconnectsThenGivesUp() {
        val remote = paired()
        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent and calls create() to get its notification.
        val started = shadowOf(app).nextStartedService
        assertEquals(PcRemoteService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(PcRemoteService::class.java, started).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.getNotification(PcRemoteService.NOTIFICATION_ID)
        assertEquals("Steuert Wohnzimmer-PC", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification text joins title and subtitle with an en dash.
        assertEquals("Bohemian Rhapsody – Queen", shown.extras.getString(Notification.EXTRA_TEXT))

        // A first drop must move to RECONNECTING and show the reconnect text; restarting the
        // desktop in time brings the phase back to CONNECTED.
        desktop.stop()
        waitFor("reconnecting", tickMs = 500) { PcSession.phase == PcSession.Phase.RECONNECTING }
        assertEquals("Verbindung wird wiederhergestellt …", remote.view<TextView>(R.id.trackSubtitle).text)
        desktop.start()
        waitFor("back", tickMs = 1_000) { PcSession.phase == PcSession.Phase.CONNECTED }

        desktop.stop()
        // A second drop that lasts longer must end in IDLE, within the 20-second limit, showing
        // the lost-connection status and the device panel, and stopping the service.
        waitFor("given up", timeoutMs = 20_000, tickMs = 1_000) { PcSession.phase == PcSession.Phase.IDLE }
        assertEquals("Verbindung zu Wohnzimmer-PC verloren", remote.view<TextView>(R.id.remoteStatus).text)
        assertEquals(View.VISIBLE, remote.view<View>(R.id.devicePanel).visibility)
        assertEquals(PcRemoteService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        desktop.start()
        deviceList(remote).performItemClick(null, 0, 0)
        connected(remote)
        // Replays the notification's first action as a start command; this must end the session,
        // so the phase returns to IDLE.
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).savedIntent, 0, 2)
        assertEquals(PcSession.Phase.IDLE, PcSession.phase)
        assertEquals(View.VISIBLE, remote.view<View>(R.id.devicePanel).visibility)
    }
}

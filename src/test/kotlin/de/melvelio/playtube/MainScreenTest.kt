/*
 * Drives MainActivity and PlaybackService under Robolectric, playing the page's part by answering
 * its probe script with state JSON and reading back what the app loads or runs through
 * lastLoadedUrl and lastScript. Simulated time is advanced with idle so probe ticks, listening
 * time and the sleep timer move on predictably. Update checks go to a ReleaseServer stub routed by
 * LocalHttps, and presence calls are read back from the log file named by PLAYTUBE_DISCORD_LOG.
 */
package de.melvelio.playtube

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import de.melvelio.playtube.stubs.ReleaseServer
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * By default starts the screen as the launcher would, and runs idle() after setup so work
     * posted at start has run.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private val ActivityController<MainActivity>.web: WebView get() = get().findViewById(R.id.webView)

    /** One probe tick: the clock moves on 1.5 s and the page answers with [state]. */
    private fun tick(web: WebView, state: org.json.JSONObject) {
        // 1.5 s of clock pass before each answer, so listening time grows by that much per tick.
        idle(1_500)
        web.answer(MediaScripts.PROBE, state)
    }

    /**
     * Opens the settings dialog and clicks the entry at that index: 0 is the sleep timer and 1 the
     * history.
     */
    private fun menu(main: MainActivity, item: Int) {
        main.findViewById<android.view.View>(R.id.settingsButton).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        idle()
    }

    /**
     * A main-frame GET with a gesture, enough to ask the WebView client whether it keeps a URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startOpensHomeOrMusicLinkAndKeepsOtherHostsOut() {
        val link = "https://music.youtube.com/watch?v=dQw4w9WgXcQ"
        // Opening a music link loads it directly instead of the home page.
        assertEquals(link, shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).web).lastLoadedUrl)

        val main = launch()
        val shadow = shadowOf(main.web)
        assertEquals("https://music.youtube.com/", shadow.lastLoadedUrl)
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, shadow.lastLoadedUrl)
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=kJQP7kiw5Fk")))
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://music.youtube.com/watch?v=kJQP7kiw5Fk")))
        assertEquals(link, shadow.lastLoadedUrl)

        val client = main.web.webViewClient
        shadowOf(main.get()).clearNextStartedActivities()
        assertFalse(client.shouldOverrideUrlLoading(main.web, request("https://accounts.google.com/signin")))
        assertTrue(client.shouldOverrideUrlLoading(main.web, request("https://notyoutube.com/a")))
        assertEquals("https://notyoutube.com/a", shadowOf(main.get()).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(main.web, request("intent://scan")))
        assertNull(shadowOf(main.get()).nextStartedActivity)

        // Back goes back in the WebView while it can, and otherwise moves the task to the
        // background.
        shadow.setCanGoBack(true)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        shadow.setCanGoBack(false)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(main.get()).isTaskMovedToBack)
    }

    @Test
    fun nowPlayingShowsInTheNotificationWhoseNextActionReachesThePage() {
        // Publishing the empty state first makes the notification start from nothing playing.
        PlaybackHub.publish(NowPlaying.EMPTY)
        val main = launch()
        // Launching starts PlaybackService, and the test builds the service from that same intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(PlaybackService::class.java, started).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Gerade läuft nichts",
            notifications.getNotification(PlaybackService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT))

        main.web.answer(MediaScripts.PROBE, probeState("Bohemian Rhapsody", "Queen • A Night at the Opera"))
        val shown = notifications.getNotification(PlaybackService.NOTIFICATION_ID)
        assertEquals("Bohemian Rhapsody", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification shows the artist up to the bullet, and with playback running its middle
        // action reads Pause.
        assertEquals("Queen", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Zurück", "Pause", "Weiter"), shown.actions.map { it.title.toString() })

        // Firing the third action on the service must reach the page as the Next script.
        service.onStartCommand(shadowOf(shown.actions[2].actionIntent).savedIntent, 0, 2)
        idle()
        assertEquals(MediaScripts.forCommand(PlayerCommand.Next), lastScript(main.web))
    }

    @Test
    fun songsHeardLongEnoughAreKeptSearchedOpenedAndCleared() {
        val main = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=dQw4w9WgXcQ")))
        val file = File(main.get().filesDir, "history.json")
        // Twelve ticks measure 11 × 1.5 = 16.5 s, under the 30 s needed; ten more make 31.5 s,
        // after which the file holds the id.
        repeat(12) { tick(main.web, probeState("Never Gonna Give You Up", "Rick Astley")) }
        assertFalse("only 16.5 s heard", file.exists())
        repeat(10) { tick(main.web, probeState("Never Gonna Give You Up", "Rick Astley")) }
        waitFor("history.json") { file.exists() && "dQw4w9WgXcQ" in file.readText() }

        menu(main.get(), 1)
        val dialog = latestDialog() as android.app.AlertDialog
        val list = dialog.window!!.decorView.all(ListView::class.java).single()
        val search = dialog.window!!.decorView.all(EditText::class.java).single()
        search.setText("nirvana")
        assertEquals(0, list.adapter.count)
        search.setText("rick")
        assertEquals(1, list.adapter.count)
        // Picking a history row loads its watch URL on the music host.
        list.performItemClick(null, 0, 0)
        assertEquals("https://music.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(main.web).lastLoadedUrl)

        menu(main.get(), 1)
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(file.readText().contains("dQw4w9WgXcQ"))
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("cleared history.json") { JSONArray(file.readText()).length() == 0 }
    }

    @Test
    fun sleepTimerFadesPausesRestoresAndStopsAtTheEndOfTrack() {
        val main = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=dQw4w9WgXcQ")))
        menu(main.get(), 0)
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("Schlaf-Timer: 15:00", lastToast())

        // 7.5 s before the end the probe answer brings the fade script at half the saved volume.
        idle(15 * 60_000L - 7_500)
        main.web.answer(MediaScripts.PROBE, probeState("Hello", "Adele"))
        assertTrue(lastScript(main.web), "window.__ptSleepVol*0.5)" in lastScript(main.web))
        // At the end the page is paused, and 1.5 s later the saved volume is deleted again.
        idle(7_500)
        main.web.answer(MediaScripts.PROBE, probeState("Hello", "Adele"))
        assertEquals(MediaScripts.forCommand(PlayerCommand.Pause), lastScript(main.web))
        assertEquals("Schlaf-Timer abgelaufen – Wiedergabe pausiert", lastToast())
        idle(1_500)
        assertTrue("delete window.__ptSleepVol" in lastScript(main.web))

        tick(main.web, probeState("Hello", "Adele"))
        menu(main.get(), 0)
        (latestDialog() as AlertDialog).listView.performItemClick(null, SleepTimer.CHOICES.size, 0)
        assertEquals("Schlaf-Timer: Titelende", lastToast())
        tick(main.web, probeState("Hello", "Adele"))
        assertEquals(MediaScripts.PROBE, lastScript(main.web))
        main.web.loadUrl("https://music.youtube.com/watch?v=YQHsXMglC9A")
        tick(main.web, probeState("Someone Like You", "Adele"))
        assertEquals(MediaScripts.forCommand(PlayerCommand.Pause), lastScript(main.web))

        menu(main.get(), 0)
        (latestDialog() as AlertDialog).listView.performItemClick(null, SleepTimer.CHOICES.size, 0)
        menu(main.get(), 0)
        (latestDialog() as AlertDialog).listView.performItemClick(null, SleepTimer.CHOICES.size + 1, 0)
        assertEquals("Schlaf-Timer aus", lastToast())
        main.get().findViewById<android.view.View>(R.id.settingsButton).performClick()
        assertEquals("Schlaf-Timer", (latestDialog() as AlertDialog).listView.adapter.getItem(0))
    }

    @Test
    fun aNewerAndroidReleaseIsOfferedOncePerTag() {
        val releases = ReleaseServer().start()
        LocalHttps.route(Uri.parse(BuildConfig.UPDATE_SERVER).host!!, releases.url)
        Diagnostics.noticeShown(app)
        // Waits for a new request to the stub, gives the reply 300 ms of real time and idles, then
        // returns the count of every dialog shown so far.
        fun launchAndCheck(start: () -> Unit = { launch() }): Int {
            val asked = releases.requestCount
            start()
            waitFor("update check") { releases.requestCount > asked }
            Thread.sleep(300)
            idle()
            return ShadowDialog.getShownDialogs().size
        }
        releases.publish(BuildConfig.REPO_SLUG, "1.10.0-android")
        releases.publish(BuildConfig.REPO_SLUG, "2.0.0-desktop")
        // 1.10.0-android and a desktop tag bring no offer, as the running version shown later is
        // 1.11.0.
        assertEquals(0, launchAndCheck())

        releases.publish(BuildConfig.REPO_SLUG, "1.12.0-android")
        assertEquals(1, launchAndCheck())
        val offer = latestDialog() as AlertDialog
        assertTrue(offer.window!!.decorView.texts().any { "1.12.0-android" in it && "1.11.0" in it })
        // Declining keeps the count at 1 on the next launch, and only a new tag raises it to 2.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, launchAndCheck())

        releases.publish(BuildConfig.REPO_SLUG, "1.12.1-android")
        assertEquals(2, launchAndCheck())
        // Launching and destroying the screen inside synchronized(releases) leaves the count at 2.
        assertEquals(2, launchAndCheck { synchronized(releases) { launch().pause().stop().destroy() } })
        releases.stop()
    }

    @Test
    fun whatPlaysIsHandedToDiscordClearedWhenPausedAndShutDownAtTheEnd() {
        // The log is deleted so only this test's lines are read.
        File(System.getenv("PLAYTUBE_DISCORD_LOG")).delete()
        val main = launch()
        main.web.answer(MediaScripts.PROBE, probeState("Rolling in the Deep", "Adele • 21", at = 30.0, duration = 295.0))
        waitFor("presence update") {
            discordLog().any { it.startsWith("update Rolling in the Deep|Adele|https://img.example/") }
        }
        // The last update line ends with start and end in ms: end − start is the 295 s duration,
        // and start is about now minus the 30 s already played.
        val (start, end) = discordLog().last { it.startsWith("update") }.split("|").takeLast(2).map { it.toLong() }
        assertEquals(295_000L, end - start)
        assertTrue(Math.abs(System.currentTimeMillis() - 30_000 - start) < 5_000)

        tick(main.web, probeState("Rolling in the Deep", "Adele • 21", playing = false))
        // callbacks lines are skipped; pausing clears the presence, and destroying the screen
        // shuts it down.
        waitFor("presence cleared") { discordLog().last { it != "callbacks" } == "clear" }
        main.get().finish()
        main.destroy()
        waitFor("presence shut down") { discordLog().last { it != "callbacks" } == "shutdown" }
    }
}

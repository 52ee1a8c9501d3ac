/*
 * Runs YouTube Music inside one WebView and connects it to the app's playback, Jam, social,
 * history, sleep-timer, update and diagnostics features. onCreate sets up the views and the
 * WebView, loads the start page, and starts two repeating main-thread loops. The probe loop runs
 * every 1.5 s, reads a now-playing snapshot from the page and passes it to PlaybackHub, JamHub,
 * SocialHub, the play history and the sleep timer. The Jam loop runs every 0.7 s while a Jam is
 * open, reads a finer player frame and runs the actions JamHub returns. Commands travel the other
 * way through PlaybackHub's command handler, and JamHub can take them before they become page
 * scripts; onDestroy undoes the handler posts and the command handler.
 */
package de.melvelio.playtube

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Hosts YouTube Music in a single WebView, mirrors the page's playback state to the rest of the
 * app and passes playback commands from the app back to the page.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any loop, listener or handler can touch them.
     */
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    /**
     * Bound to the main looper, so the loops, the delayed diagnostics send and the delayed volume
     * restore all run on the UI thread, where the WebView must be used.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each run, so probes start PROBE_INTERVAL_MS apart whether or not
     * the previous asynchronous script result has arrived; only onDestroy's
     * removeCallbacksAndMessages ends the chain.
     */
    private val probe = object : Runnable {
        override fun run() {
            probe()
            handler.postDelayed(this, PROBE_INTERVAL_MS)
        }
    }
    /**
     * Keeps running with or without a Jam; syncJam returns at once when JamHub.state is null, so
     * an idle tick costs one null check.
     */
    private val jamProbe = object : Runnable {
        override fun run() {
            syncJam()
            handler.postDelayed(this, JAM_INTERVAL_MS)
        }
    }
    /**
     * Loaded once in onCreate, updated by every probe, cleared from the history dialog, and
     * written to disk only through saveHistory.
     */
    private lateinit var history: PlayHistory
    /**
     * Null when no timer is set; setSleep replaces it, and the Stop step of sleepTick clears it.
     */
    private var sleepTimer: SleepTimer? = null

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity is started; the result is ignored and the app runs either way.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.init(this)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        keepContentBetweenSystemBars()
        findViewById<View>(R.id.pcRemoteButton).setOnClickListener { PcRemoteActivity.start(this) }
        findViewById<View>(R.id.jamButton).setOnClickListener { JamActivity.start(this) }
        findViewById<View>(R.id.socialButton).setOnClickListener { SocialActivity.start(this) }
        findViewById<View>(R.id.settingsButton).setOnClickListener { showMenu() }
        // A missing or unreadable file becomes null inside runCatching, so the first start hands
        // null to fromJson instead of throwing.
        history = PlayHistory.fromJson(runCatching { historyFile().readText() }.getOrNull())
        JamHub.init(this)
        SocialHub.init(this)

        // Must come before loadUrl below, so settings, cookies, clients and the document-start
        // script are in place for the first page.
        configureWebView()

        // At the first page the task is sent to the background instead of finishing, so the
        // activity, and with it the page that plays, stays alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else moveTaskToBack(true)
            }
        })

        // The handler may be called from another thread, hence runOnUiThread before the WebView is
        // touched; onDestroy sets it back to null.
        PlaybackHub.commandHandler = { command ->
            runOnUiThread {
                // A Jam in progress gets the command first; otherwise it goes to the player.
                if (!JamHub.intercept(command)) {
                    webView.evaluateJavascript(MediaScripts.forCommand(command), null)
                }
            }
        }

        requestNotificationPermission()
        DiscordPresence.init(this)
        PlaybackService.start(this)

        // Opens the music link that launched the app, if there is one, otherwise the home page.
        webView.loadUrl(startUrl(intent))
        // Posting both loops starts them; their first runs come after onCreate returns.
        handler.post(probe)
        handler.post(jamProbe)
        checkForUpdate()
        showDiagnosticsNotice()
        // Cancelled if the activity is destroyed first, because onDestroy removes every pending
        // message from handler.
        handler.postDelayed({ Diagnostics.sendIfDue(this) }, DIAG_DELAY_MS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see this one; a link to another host or scheme is
        // ignored and the current page stays.
        setIntent(intent)
        intent.data?.takeIf { isMusicLink(it) }?.let { webView.loadUrl(it.toString()) }
    }

    override fun onPause() {
        // Persist the session cookies before the app goes to the background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    /**
     * Keeps the system bar icons light and pads the content inside the system bar and IME
     * insets, so nothing is drawn underneath them.
     */
    private fun keepContentBetweenSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        val content = findViewById<View>(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            // Insets for system bars and IME together are their union per side; with a 48 px
            // navigation bar and a 300 px keyboard the bottom padding becomes 300 px.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets stops them reaching the children, so the WebView does not pad a
            // second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onDestroy() {
        // The null token removes both loops, the delayed diagnostics send and any pending volume
        // restore, so none of them reaches the destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        PlaybackHub.commandHandler = null
        // Only stop the service when the activity is really going away, not on a rotation.
        if (isFinishing) {
            PlaybackService.stop(this)
            DiscordPresence.shutdown()
        }
        // Destroyed only after the posts and the command handler are gone, since both call into
        // it.
        webView.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the player start without a user gesture.
        settings.mediaPlaybackRequiresUserGesture = false
        // Page scripts cannot open new windows on their own.
        settings.javaScriptCanOpenWindowsAutomatically = false
        // Built from the WebView's own default string by UserAgent.chromeLike.
        settings.userAgentString = UserAgent.chromeLike(settings.userAgentString)

        // Keep sign-in cookies, third-party ones included.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, true)

        // An empty allow list keeps the X-Requested-With header off every request.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet())
        }

        // Installed before any page script runs where the WebView supports it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Limited to MUSIC_ORIGIN, so the hooks run only in documents of that origin.
            WebViewCompat.addDocumentStartJavaScript(
                webView, MediaScripts.DOCUMENT_START, setOf(MUSIC_ORIGIN),
            )
        }

        // Keep the renderer at important priority even while the app is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)

        // Decides per navigation whether the page loads in the WebView or is handed to another
        // app.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val target = request.url
                // True for both http and https.
                val web = target.scheme == "https" || target.scheme == "http"
                // Returning false lets the WebView load it; a host equal to a listed domain or
                // ending in a dot plus one is accepted.
                if (web && isTrustedHost(target.host)) return false
                // Anything off the trusted set leaves the app instead of being rendered here.
                if (web) startActivity(Intent(Intent.ACTION_VIEW, target))
                // Every non-web scheme is also consumed here and nothing opens for it.
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Without document-start scripts, inject the hooks as each page starts.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // The script checks window.__playtube first, so a repeated injection in the
                    // same document returns at once.
                    view.evaluateJavascript(MediaScripts.DOCUMENT_START, null)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar follows load progress and hides at 100.
                progress.progress = newProgress
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            /** Every permission the page asks for is denied. */
            override fun onPermissionRequest(request: PermissionRequest) {
                // Camera, microphone and every other resource request from the page get a denial.
                request.deny()
            }
        }
    }

    private fun probe() {
        // A null snapshot from NowPlaying.parse skips this whole tick, the sleep timer included.
        webView.evaluateJavascript(MediaScripts.PROBE) { raw ->
            val snapshot = NowPlaying.parse(raw) ?: return@evaluateJavascript
            PlaybackHub.publish(snapshot)
            DiscordPresence.update(PresencePlan.from(snapshot, System.currentTimeMillis()))
            // The video id comes from the current page URL, not from the page's player state.
            val videoId = JamSync.parseVideoId(webView.url)
            // A page video exists only when there is both an id and a track; otherwise null is
            // passed and JamHub's page video is cleared.
            val page = videoId?.takeIf { snapshot.hasTrack }?.let {
                JamHub.PageVideo(it, snapshot.title, snapshot.artist)
            }
            JamHub.setPageVideo(page)
            // Mirror what the user is listening to into the social feed.
            SocialHub.observe(snapshot, videoId)
            // observe gets the monotonic elapsedRealtime clock and the wall clock; a true result
            // means the history changed and is written out.
            if (history.observe(videoId, snapshot, snapshot.playing,
                    SystemClock.elapsedRealtime(), System.currentTimeMillis())
            ) saveHistory()
            // The sleep timer only sees a track that is actually playing.
            sleepTick(if (snapshot.playing && snapshot.hasTrack) videoId else null)
        }
    }

    /**
     * While a Jam is open, reads the player state from the page and applies the actions the Jam
     * derives from it.
     *
     * The page returns its state as a JSON string, which `evaluateJavascript` hands back encoded
     * once more as a JSON string literal.
     */
    private fun syncJam() {
        // No Jam, no script: nothing is sent to the page.
        if (JamHub.state == null) return
        webView.evaluateJavascript(JamSync.PROBE) { raw ->
            val json = runCatching { JSONTokener(raw).nextValue() as? String }
                .getOrNull() ?: return@evaluateJavascript
            // Malformed JSON text ends the tick the same way.
            val frame = runCatching { JSONObject(json) }.getOrNull() ?: return@evaluateJavascript
            val actions = JamHub.syncPlayer(frame)
            // loadUrl is optional in JamHub's answer; the scripts, possibly none, are evaluated
            // after it.
            actions.loadUrl?.let(webView::loadUrl)
            actions.scripts.forEach { webView.evaluateJavascript(it, null) }
        }
    }

    /**
     * A music link in the intent is kept as it is; no data, another host or plain http falls back
     * to HOME_URL.
     */
    private fun startUrl(intent: Intent?): String =
        intent?.data?.takeIf(::isMusicLink)?.toString() ?: HOME_URL

    /**
     * The host must match exactly, so subdomains other than MUSIC_HOST and plain http are
     * rejected.
     */
    private fun isMusicLink(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == MUSIC_HOST

    private fun requestNotificationPermission() {
        // The notification permission exists only from API 33, and is asked for only when not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Asks the release server for the latest release on a background thread and offers it if it
     * is newer than this build.
     */
    private fun checkForUpdate() {
        // The network call runs on a plain thread; a null result from fetchLatest ends it
        // silently.
        Thread {
            val latest = UpdateChecker.fetchLatest(BuildConfig.UPDATE_SERVER, BuildConfig.REPO_SLUG)
                ?: return@Thread
            // The build's own version is parsed in the same form so isNewer compares like with
            // like.
            val current = UpdateChecker.parseVersion(BuildConfig.VERSION_NAME)
            if (!UpdateChecker.isNewer(latest.version, current)) return@Thread
            runOnUiThread {
                // The activity may be finishing, or destroyed by a rotation, by the time the
                // answer comes back, and then no dialog is shown.
                if (!isFinishing && !isDestroyed) showUpdateDialog(latest)
            }
        }.start()
    }

    /**
     * Asks whether diagnostics reports may be sent. Any answer, cancelling included, marks the
     * notice as shown; the switch stays available in the settings.
     */
    private fun showDiagnosticsNotice() {
        // Shown at most until one of the callbacks below calls noticeShown.
        if (!Diagnostics.needsNotice(this)) return
        AlertDialog.Builder(this)
            .setTitle(R.string.diag_notice_title)
            .setMessage(R.string.diag_notice_message)
            .setPositiveButton(R.string.diag_notice_ok) { _, _ -> Diagnostics.noticeShown(this) }
            .setNegativeButton(R.string.diag_notice_off) { _, _ ->
                Diagnostics.setEnabled(this, false)
                Diagnostics.noticeShown(this)
            }
            .setOnCancelListener { Diagnostics.noticeShown(this) }
            .show()
    }

    /** Menu with the sleep timer, the history and the settings. */
    private fun showMenu() {
        // With an active timer the first entry shows what remains, or the end-of-track label.
        val sleep = sleepTimer?.let {
            getString(R.string.sleep_title_active, sleepText(it))
        } ?: getString(R.string.sleep_title)
        val items = arrayOf(
            sleep,
            getString(R.string.history_title),
            getString(R.string.settings_open),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showSleepDialog()
                    1 -> showHistory()
                    else -> showSettings()
                }
            }
            .show()
    }

    /** Settings: the diagnostics switch, the install id and sending a report right away. */
    private fun showSettings() {
        // 20 dp in pixels; at density 2.0 that is 40 px at the sides and 20 px at the top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val enabled = CheckBox(this).apply {
            setText(R.string.diag_enabled)
            isChecked = Diagnostics.isEnabled(this@MainActivity)
            // The switch is saved the moment it changes; the Done button only closes the dialog.
            setOnCheckedChangeListener { _, checked ->
                Diagnostics.setEnabled(this@MainActivity, checked)
            }
        }
        // The install id is selectable so it can be copied.
        val id = TextView(this).apply {
            text = getString(R.string.diag_hint) + "\n\n" +
                getString(R.string.diag_install_id, Diagnostics.installId(this@MainActivity))
            setTextIsSelectable(true)
            alpha = 0.75f
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(enabled)
            addView(id)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(content)
            .setPositiveButton(R.string.diag_done, null)
            .setNeutralButton(R.string.diag_send_now) { _, _ ->
                Diagnostics.send(this, true) { result ->
                    val message = when (result) {
                        null -> R.string.diag_nothing
                        true -> R.string.diag_sent
                        false -> R.string.diag_failed
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * Remaining time is computed against elapsedRealtime, the same clock the timer was started
     * with.
     */
    private fun sleepText(timer: SleepTimer): String =
        if (timer.endOfTrack) getString(R.string.sleep_end_short)
        else SleepTimer.format(timer.remainingSeconds(SystemClock.elapsedRealtime()))

    private fun showSleepDialog() {
        val choices = SleepTimer.CHOICES
        // Entries are the minute choices in order, then end of track, then off; with three
        // choices, 0 to 2 set minutes, 3 is end of track and 4 clears the timer.
        val items = choices.map { getString(R.string.sleep_minutes, it) } +
            getString(R.string.sleep_end) + getString(R.string.sleep_off)
        AlertDialog.Builder(this)
            .setTitle(R.string.sleep_title)
            .setItems(items.toTypedArray()) { _, which ->
                when {
                    which < choices.size -> setSleep(
                        SleepTimer.minutes(choices[which], SystemClock.elapsedRealtime())
                    )
                    // currentVideo is null when nothing is playing, and that null goes to
                    // endOfTrack as it is.
                    which == choices.size -> setSleep(SleepTimer.endOfTrack(currentVideo()))
                    else -> setSleep(null)
                }
            }
            .show()
    }

    /** The video id of the track playing right now, or null when nothing is playing. */
    private fun currentVideo(): String? =
        JamSync.parseVideoId(webView.url)?.takeIf {
            // Reads the snapshot last published by probe, so it can be up to one probe interval
            // old.
            PlaybackHub.nowPlaying.playing && PlaybackHub.nowPlaying.hasTrack
        }

    private fun setSleep(timer: SleepTimer?) {
        // Cancelling mid-fade must not leave the music at whatever volume it had gone to.
        restoreVolume()
        sleepTimer = timer
        val message = if (timer == null) getString(R.string.sleep_cleared)
        else getString(R.string.sleep_set, sleepText(timer))
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Fades the page's video volume as the timer runs out, then pauses. */
    private fun sleepTick(playingVideo: String?) {
        val timer = sleepTimer ?: return
        // A Fade saves the page's volume once in window.__ptSleepVol and then always scales that
        // saved value; from 0.8 a factor of 0.5 sets 0.4, and the steps never compound.
        when (val step = timer.tick(SystemClock.elapsedRealtime(), playingVideo)) {
            // Nothing to do yet on this tick.
            SleepTimer.Step.Wait -> return
            is SleepTimer.Step.Fade -> webView.evaluateJavascript(
                "(function(){var v=document.querySelector('video');if(!v)return;" +
                    "if(window.__ptSleepVol===undefined){window.__ptSleepVol=v.volume;}" +
                    "v.volume=Math.max(0,window.__ptSleepVol*${step.factor});})();",
                null,
            )
            SleepTimer.Step.Stop -> {
                // Cleared first, so later probes do not tick a finished timer again.
                sleepTimer = null
                // Leave an open Jam before pausing.
                if (JamHub.state != null) JamHub.leave()
                webView.evaluateJavascript(MediaScripts.forCommand(PlayerCommand.Pause), null)
                // Put the volume back once the pause has taken effect.
                handler.postDelayed({ restoreVolume() }, 1500L)
                Diagnostics.line("sleep: Schlaf-Timer abgelaufen")
                Toast.makeText(this, R.string.sleep_done, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Only where this app changed it, so it cannot touch a volume anything else set. */
    private fun restoreVolume() {
        // Deleting the saved volume afterwards makes the next fade capture the volume current at
        // that time.
        webView.evaluateJavascript(
            "(function(){var v=document.querySelector('video');" +
                "if(v&&window.__ptSleepVol!==undefined){v.volume=window.__ptSleepVol;}" +
                "delete window.__ptSleepVol;})();",
            null,
        )
    }

    /** The history lives in the app's internal files directory. */
    private fun historyFile(): File = File(filesDir, "history.json")

    private fun saveHistory() {
        // Serialised on the main thread, so the background write gets a fixed string while the
        // history keeps changing.
        val json = history.toJson()
        // Written off the main thread, one save after the other, via a temporary file renamed
        // into place.
        HISTORY_WRITER.execute {
            runCatching {
                val tmp = File(filesDir, "history.json.tmp")
                tmp.writeText(json)
                // Only the finished temp file is renamed over history.json, so a failed write
                // leaves the old file in place; every error is swallowed by runCatching.
                tmp.renameTo(historyFile())
            }
        }
    }

    private fun showHistory() {
        // Picking an entry opens its watch page in the WebView; clearing empties the history and
        // saves at once.
        HistoryDialog.show(
            this,
            getString(R.string.history_title),
            history.search(""),
            { webView.loadUrl("https://music.youtube.com/watch?v=${it.videoId}") },
            {
                history.clear()
                saveHistory()
            },
        )
    }

    private fun showUpdateDialog(latest: UpdateChecker.Release) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Skipped only when Later was chosen for this same tag; a newer tag is shown again, and
        // Download stores nothing, so the dialog returns on the next start.
        if (prefs.getString(KEY_DISMISSED_UPDATE, null) == latest.tag) return
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_message, latest.tag, BuildConfig.VERSION_NAME))
            .setPositiveButton(R.string.update_download) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)))
            }
            .setNegativeButton(R.string.update_later) { _, _ ->
                prefs.edit().putString(KEY_DISMISSED_UPDATE, latest.tag).apply()
            }
            .show()
    }

    private fun isTrustedHost(host: String?): Boolean {
        if (host == null) return false
        // The dot matters: music.youtube.com matches youtube.com, while notyoutube.com does not.
        return TRUSTED_DOMAINS.any { host == it || host.endsWith(".$it") }
    }

    companion object {
        /**
         * Spacing of the now-playing probe, which also sets how often the sleep timer and history
         * get updates.
         */
        private const val PROBE_INTERVAL_MS = 1500L
        /**
         * Spacing of the Jam sync, shorter so playback positions can be compared more closely.
         */
        private const val JAM_INTERVAL_MS = 700L
        private const val HOME_URL = "https://music.youtube.com/"
        private const val MUSIC_HOST = "music.youtube.com"
        /**
         * Origin without path or trailing slash, the form document-start script rules take.
         */
        private const val MUSIC_ORIGIN = "https://music.youtube.com"

        /**
         * Holds the tag of the last update release declined with Later.
         */
        private const val PREFS = "playtube"
        private const val KEY_DISMISSED_UPDATE = "dismissed_update"

        // How long after startup due diagnostics reports are sent.
        private const val DIAG_DELAY_MS = 30_000L

        /** Writes history.json, one save after the other, in the order they were made. */
        private val HISTORY_WRITER = Executors.newSingleThreadExecutor()

        /**
         * Domains, with all their subdomains, that isTrustedHost lets load inside the WebView.
         */
        private val TRUSTED_DOMAINS = listOf(
            "youtube.com",
            "google.com",
            "gstatic.com",
            "googleusercontent.com",
            "googleapis.com",
            "ggpht.com",
            "ytimg.com",
        )
    }
}

/*
 * Runs a remote control for a computer on the local network that plays media. It finds devices,
 * connects with a stored token or a pairing code, then mirrors PcSession's playback state into a
 * player panel and sends taps back as commands. Three panels take turns being visible: the device
 * list, the player, and a list panel laid over them for the queue or playlists. Back closes them
 * in that order. The activity listens to PcSession only between onStart and onStop, and onUpdate
 * compares the new phase with lastPhase to decide when to switch panels. A cover loaded from the
 * state tints a top-to-bottom gradient, and async replies that arrive for an older cover or list
 * are dropped.
 */
package de.melvelio.playtube

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.palette.graphics.Palette

/**
 * Fernbedienung fuer einen Pc im Netzwerk.
 *
 * Die Covergroesse folgt der Slot-Flaeche, die Hintergrundfarbe nimmt den Ton des Covers auf.
 */
class PcRemoteActivity : AppCompatActivity(), PcSession.Listener {

    /**
     * Shows search, connect and error text. When note is set, it takes the place of the normal
     * search messages.
     */
    private lateinit var status: TextView
    private lateinit var devicePanel: View
    private lateinit var playerPanel: View
    private lateinit var listPanel: View
    private lateinit var cover: ImageView
    private lateinit var gradient: View
    private lateinit var deviceName: TextView
    private lateinit var trackTitle: TextView
    private lateinit var trackSubtitle: TextView
    private lateinit var positionBar: SeekBar
    private lateinit var positionText: TextView
    private lateinit var durationText: TextView
    private lateinit var playPause: ImageButton
    private lateinit var like: ImageButton
    private lateinit var repeat: ImageButton
    private lateinit var volumeBar: SeekBar
    private lateinit var tabYoutube: Button
    private lateinit var tabMusic: Button
    private lateinit var sleepButton: Button
    private lateinit var listTitle: TextView
    private lateinit var listMessage: TextView
    private lateinit var itemList: ListView

    /**
     * Posts discovery results from the worker thread and runs the delayed queue reload. onDestroy
     * clears every message it still holds.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var deviceAdapter: RowAdapter
    private lateinit var itemAdapter: RowAdapter
    /**
     * Kept in the same order as the deviceAdapter rows, because both are replaced in the same
     * posted block. A click position therefore maps straight to a PcDevice.
     */
    private val devices = mutableListOf<PcDevice>()
    /**
     * Sticky error text from onProblem. It stays in the status line through later searches until
     * the search button or connectTo clears it.
     */
    private var note: String? = null
    /**
     * The device the user last tried to reach. When PAIRING_REQUIRED arrives later, the pairing
     * prompt is shown for this device.
     */
    private var pendingTarget: PcDevice? = null

    /**
     * URL of the cover being shown or loaded, or empty for none. The image and palette callbacks
     * compare against it so that a late result for an older track is ignored.
     */
    private var coverUrl = ""
    private var gradientAnimator: ValueAnimator? = null
    /**
     * Top colour that was applied last. The next animation starts from it, so a colour change
     * never jumps.
     */
    private var gradientColor = BACKGROUND
    /** Die Lautstaerkeleiste folgt nicht, solange der Finger draufliegt. */
    private var draggingVolume = false
    /** Die Positionsleiste folgt dem Pc nicht, solange sie jemand schiebt. */
    private var draggingPosition = false

    /** Was gerade in der Liste steht und wie es angewaehlt wird. */
    private enum class ListMode { QUEUE, PLAYLISTS }
    /**
     * Null while the list panel is closed. The back handler, item clicks and late list replies all
     * check this value.
     */
    private var listMode: ListMode? = null
    /**
     * Both lists keep the order of the itemAdapter rows, so onListItemClicked can look up the item
     * by position.
     */
    private var queueItems: List<QueueItem> = emptyList()
    private var playlistItems: List<PcPlaylist> = emptyList()

    /**
     * Registered while the activity is being constructed, because a launcher must exist before the
     * activity starts. The result is not used.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Every view is bound before setupRoundCover and applyGradient run, because both of them use
     * cover and gradient.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pc_remote)
        keepContentBetweenSystemBars()

        status = findViewById(R.id.remoteStatus)
        devicePanel = findViewById(R.id.devicePanel)
        playerPanel = findViewById(R.id.playerPanel)
        listPanel = findViewById(R.id.listPanel)
        gradient = findViewById(R.id.gradient)
        cover = findViewById(R.id.cover)
        deviceName = findViewById(R.id.deviceName)
        trackTitle = findViewById(R.id.trackTitle)
        trackSubtitle = findViewById(R.id.trackSubtitle)
        positionBar = findViewById(R.id.positionBar)
        positionText = findViewById(R.id.positionText)
        durationText = findViewById(R.id.durationText)
        playPause = findViewById(R.id.playPauseButton)
        like = findViewById(R.id.likeButton)
        repeat = findViewById(R.id.repeatButton)
        volumeBar = findViewById(R.id.volumeBar)
        tabYoutube = findViewById(R.id.tabYoutube)
        tabMusic = findViewById(R.id.tabMusic)
        listTitle = findViewById(R.id.listTitle)
        listMessage = findViewById(R.id.listMessage)
        itemList = findViewById(R.id.itemList)

        setupRoundCover()
        // Starts with a plain background until a cover colour becomes known.
        applyGradient(BACKGROUND)

        deviceAdapter = RowAdapter(this)
        findViewById<ListView>(R.id.deviceList).apply {
            adapter = deviceAdapter
            // getOrNull ignores a click on a row whose device is no longer in the list.
            setOnItemClickListener { _, _, position, _ ->
                devices.getOrNull(position)?.let { connectTo(it) }
            }
        }

        itemAdapter = RowAdapter(this)
        itemList.adapter = itemAdapter
        itemList.setOnItemClickListener { _, _, position, _ -> onListItemClicked(position) }

        findViewById<Button>(R.id.searchButton).setOnClickListener {
            // Clearing note lets the new search show fresh status text instead of the last error.
            note = null
            search()
        }
        findViewById<Button>(R.id.manualButton).setOnClickListener { askForAddress() }
        findViewById<Button>(R.id.disconnectButton).setOnClickListener {
            PcSession.disconnect()
        }
        // Returns from the device list to the player. This button is only visible while a session
        // is active.
        findViewById<ImageButton>(R.id.deviceBack).setOnClickListener { showPlayer() }
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.devicesButton).setOnClickListener { showDevices() }

        findViewById<ImageButton>(R.id.listBack).setOnClickListener { closeList() }
        findViewById<Button>(R.id.queueButton).setOnClickListener {
            openList(ListMode.QUEUE)
        }
        findViewById<Button>(R.id.playlistsButton).setOnClickListener {
            openList(ListMode.PLAYLISTS)
        }
        sleepButton = findViewById(R.id.sleepButton)
        sleepButton.setOnClickListener { showPcSleepDialog() }
        findViewById<Button>(R.id.historyButton).setOnClickListener { showPcHistory() }

        findViewById<ImageButton>(R.id.previousButton).setOnClickListener {
            PcSession.send("previous")
        }
        findViewById<ImageButton>(R.id.nextButton).setOnClickListener {
            PcSession.send("next")
        }
        findViewById<ImageButton>(R.id.shuffleButton).setOnClickListener {
            PcSession.send("shuffle")
        }
        repeat.setOnClickListener { PcSession.send("repeat") }
        playPause.setOnClickListener {
            PcSession.send("play_pause")
            // Sofort zeigen, nicht erst auf den naechsten Abgleich warten.
            renderPlayPause(!PcSession.state.playing)
        }
        like.setOnClickListener { PcSession.send("like") }

        tabYoutube.setOnClickListener { PcSession.send("switch_tab", "youtube") }
        tabMusic.setOnClickListener { PcSession.send("switch_tab", "music") }

        positionBar.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onStartTrackingTouch(bar: SeekBar) { draggingPosition = true }
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) positionText.text = PcRemote.formatTime(progress.toDouble())
            }
            override fun onStopTrackingTouch(bar: SeekBar) {
                draggingPosition = false
                // progress counts whole seconds, because render sets positionBar.max from the
                // duration in seconds.
                val target = bar.progress.toDouble()
                // Der Pc spult um einen Zeitsprung vor, also ist der Unterschied
                // das, was gesendet werden muss.
                val delta = (target - PcSession.state.position)
                    .coerceIn(-3600.0, 3600.0)
                // For example, with the thumb released at 200 and a state position of 150.4, the
                // call sends +49.6. Any difference is clamped to at most one hour either way.
                PcSession.send("seek", value = delta)
            }
        })
        volumeBar.setOnSeekBarChangeListener(object : SeekBarListener() {
            override fun onStartTrackingTouch(bar: SeekBar) { draggingVolume = true }
            override fun onStopTrackingTouch(bar: SeekBar) {
                draggingVolume = false
                // The volume travels as the numeric value, which is simply the bar progress.
                PcSession.send("set_volume", value = bar.progress.toDouble())
            }
        })

        // Eine geoeffnete Liste ist kein Grund, die Sitzung zu verlassen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open list is closed first. Next, the device list goes back to a running
                // player. Only after that does back leave the screen.
                when {
                    listMode != null -> closeList()
                    PcSession.isActive && devicePanel.visibility == View.VISIBLE -> showPlayer()
                    else -> {
                        // The callback turns itself off before dispatching again. Otherwise the
                        // dispatcher would call this same callback once more and back would never
                        // reach the default handling.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        })

        // The notification permission is only requested at runtime from API 33 on. It is asked
        // here once when the activity is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (PcSession.isActive) {
            // Seeding lastPhase with the real phase keeps the first onUpdate from reading an
            // already running session as a new transition.
            lastPhase = PcSession.phase
            showPlayer()
        } else {
            showDevices()
        }
    }

    override fun onStart() {
        super.onStart()
        PcSession.addListener(this)
        // Brings the views up to date with anything PcSession changed while this listener was not
        // registered.
        onUpdate()
    }

    override fun onStop() {
        PcSession.removeListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Drops a pending discovery post and the delayed queue reload. A discovery thread that is
        // still running checks isDestroyed before it touches views.
        main.removeCallbacksAndMessages(null)
        gradientAnimator?.cancel()
        super.onDestroy()
    }

    private fun keepContentBetweenSystemBars() {
        // Keyboard insets are counted as well, so the content moves above the IME. Returning
        // CONSUMED stops child views from applying the same padding again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.remoteRoot)) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Phase seen at the previous onUpdate. It is used to react to changes of phase rather than to
     * every update.
     */
    private var lastPhase = PcSession.Phase.IDLE

    /** Cover als rundes Quadrat, dessen Seite immer der kurzen Kante der Slot-Flaeche folgt. */
    private fun setupRoundCover() {
        // A 12 dp corner radius, converted to pixels.
        val radiusPx = 12 * resources.displayMetrics.density
        cover.clipToOutline = true
        cover.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline follows the current view size, so the rounding still fits after the
                // cover is resized.
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        findViewById<View>(R.id.coverBox).addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val side = minOf(r - l, b - t).coerceAtLeast(0)
            val lp = cover.layoutParams
            // Layout params are only set when the side actually changed. Setting them triggers
            // another layout pass, and that would otherwise loop.
            if (lp.width != side || lp.height != side) {
                lp.width = side
                lp.height = side
                cover.layoutParams = lp
            }
        }
    }

    private fun showPlayer() {
        devicePanel.visibility = View.GONE
        playerPanel.visibility = View.VISIBLE
        // Draws the current state right away instead of waiting for the next update.
        render()
    }

    private fun showDevices() {
        // Any open list is closed first, so the device panel is never covered.
        closeList()
        val connected = PcSession.isActive
        playerPanel.visibility = View.GONE
        devicePanel.visibility = View.VISIBLE
        // Zurueck zum Player nur, wenn es einen gibt.
        findViewById<View>(R.id.deviceBack).visibility =
            if (connected) View.VISIBLE else View.GONE
        findViewById<View>(R.id.disconnectButton).visibility =
            if (connected) View.VISIBLE else View.GONE
        // Without a cover the background goes back to plain, and the player loads its cover and
        // tint again on return. Every visit to this panel also starts a new search.
        gradientAnimator?.cancel()
        coverUrl = ""
        applyGradient(BACKGROUND)
        search()
    }

    /**
     * Panel switches happen on transitions only. Entering IDLE from another phase opens the device
     * list, and CONNECTING followed by CONNECTED or RECONNECTING opens the player. Both connected
     * phases keep rendering while the player is visible.
     */
    override fun onUpdate() {
        val phase = PcSession.phase
        val previous = lastPhase
        lastPhase = phase

        when (phase) {
            PcSession.Phase.IDLE -> {
                // A repeated IDLE update does not reopen the list or start another search.
                if (previous != PcSession.Phase.IDLE) showDevices()
            }
            PcSession.Phase.CONNECTING -> {
                // Shows an empty name when no device is known.
                status.text = getString(R.string.pc_connecting, PcSession.device?.name ?: "")
            }
            PcSession.Phase.CONNECTED, PcSession.Phase.RECONNECTING -> {
                if (previous == PcSession.Phase.CONNECTING) showPlayer()
                if (playerPanel.visibility == View.VISIBLE) render()
            }
        }
    }

    override fun onProblem(problem: PcSession.Problem, message: String) {
        when (problem) {
            PcSession.Problem.PAIRING_REQUIRED -> {
                // Ohne PIN geht es nicht weiter - also direkt nachfragen.
                pendingTarget?.let { askForCode(it) }
            }
            PcSession.Problem.LOST -> {
                note = getString(R.string.pc_lost, message)
                status.text = note
                // A lost connection always goes back to the device list.
                showDevices()
            }
            PcSession.Problem.FAILED -> {
                note = getString(R.string.pc_error, message)
                status.text = note
                // A failure only switches panels when the player is showing. On the device list,
                // it just replaces the status text.
                if (playerPanel.visibility == View.VISIBLE) showDevices()
            }
        }
    }

    // ---- Geraete --------------------------------------------------------

    /** Sucht im Netzwerk und fuellt die Liste. Laeuft in einem Thread. */
    private fun search() {
        // Any note takes priority over the searching text, so an error stays readable while the
        // search runs.
        status.text = note ?: getString(R.string.pc_searching)
        Thread {
            // The discovery call runs on this background thread. Its result is handed to the main
            // thread through main.
            val found = PcRemote.discover()
            main.post {
                // The activity may already be finishing by the time discovery returns. In that
                // case nothing is updated.
                if (isFinishing || isDestroyed) return@post
                devices.clear()
                devices.addAll(found)
                // Den Rechner, an dem gerade gesteuert wird, erkennen wir an der Adresse.
                val connectedHost = if (PcSession.isActive) PcSession.device?.host else null
                deviceAdapter.setRows(found.map { device ->
                    Row(
                        title = device.name,
                        subtitle = if (device.host == connectedHost) {
                            getString(R.string.pc_this_pc)
                        } else {
                            device.host
                        },
                        imageUrl = "",
                        iconRes = R.drawable.ic_computer,
                        highlighted = device.host == connectedHost
                    )
                })
                // While a connection is in progress, its status text is left in place instead of
                // being replaced by the search result.
                if (PcSession.phase != PcSession.Phase.CONNECTING) {
                    status.text = note ?: getString(
                        if (found.isEmpty()) R.string.pc_none_found else R.string.pc_found
                    )
                }
            }
        }.start()
    }

    /** Verbindet mit einer von Hand eingegebenen Adresse. */
    private fun askForAddress() {
        val input = EditText(this).apply {
            hint = getString(R.string.pc_manual_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_URI
            // Fills in the host saved under last_host. Without one, the field starts empty.
            setText(PcSession.prefs(this@PcRemoteActivity).getString(PcSession.KEY_LAST_HOST, ""))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pc_manual)
            .setView(input.padded())
            .setPositiveButton(R.string.pc_connect) { _, _ ->
                val host = input.text.toString().trim()
                // An empty or whitespace-only entry closes the dialog without doing anything.
                if (host.isNotEmpty()) {
                    // Gespeicherten Namen zur Adresse verwenden, sonst die Adresse selbst.
                    val name = PcSession.prefs(this).getString(PcSession.KEY_NAME_FOR + host, null) ?: host
                    connectTo(PcDevice(name = name, host = host))
                }
            }
            .setNegativeButton(R.string.pc_cancel, null)
            .show()
    }

    /**
     * Stores the target and clears any note. A token saved for this device name connects directly,
     * and otherwise the user is asked for a pairing code first.
     */
    private fun connectTo(target: PcDevice) {
        note = null
        pendingTarget = target
        // Tokens are looked up by device name, in the form "token:<name>", not by host.
        val saved = PcSession.prefs(this).getString(PcSession.KEY_TOKEN_FOR + target.name, null)
        if (saved == null) {
            askForCode(target)
            return
        }
        PcSession.connect(this, target, token = saved, code = null)
    }

    private fun askForCode(target: PcDevice) {
        // The field takes digits only, at most 6 of them. Shorter input is still sent after
        // trimming.
        val input = EditText(this).apply {
            hint = getString(R.string.pc_pair_hint)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pc_pair_title, target.name))
            .setMessage(R.string.pc_pair_message)
            .setView(input.padded())
            .setPositiveButton(R.string.pc_pair) { _, _ ->
                PcSession.connect(this, target, token = null, code = input.text.toString().trim())
            }
            .setNegativeButton(R.string.pc_cancel, null)
            .show()
    }

    // ---- Anzeige --------------------------------------------------------

    private fun render() {
        // Copies the whole session state into the player views. It is called on every update while
        // the player panel is visible.
        val state = PcSession.state
        deviceName.text = PcSession.device?.name.orEmpty()

        trackTitle.text = state.title.ifBlank { getString(R.string.pc_nothing_playing) }
        // While reconnecting, the subtitle shows the reconnecting notice instead of the track
        // subtitle.
        trackSubtitle.text = if (PcSession.phase == PcSession.Phase.RECONNECTING) {
            getString(R.string.pc_reconnecting)
        } else {
            state.subtitle
        }

        renderPlayPause(state.playing)

        // The duration is truncated to whole seconds. For example, 215.7 becomes 215, and 0 or
        // less disables the bar.
        val duration = state.duration.toInt().coerceAtLeast(0)
        positionBar.max = duration
        positionBar.isEnabled = duration > 0
        durationText.text = PcRemote.formatTime(state.duration)
        // While the user drags the thumb, incoming positions do not move it.
        if (!draggingPosition) {
            // The position is kept within the bar range. For example, 230 with a duration of 215
            // shows 215.
            positionBar.progress = state.position.toInt().coerceIn(0, duration)
            positionText.text = PcRemote.formatTime(state.position)
        }

        if (!draggingVolume) volumeBar.progress = state.volume
        like.setImageResource(if (state.liked) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        like.imageTintList = tint(if (state.liked) R.color.brand_to else R.color.text)

        // Only the repeat modes "ALL" and "ONE" use the active tint, and "ONE" also gets its own
        // icon. Any other value counts as off.
        val repeatActive = state.repeatMode == "ALL" || state.repeatMode == "ONE"
        repeat.setImageResource(
            if (state.repeatMode == "ONE") R.drawable.ic_repeat_one else R.drawable.ic_repeat
        )
        repeat.imageTintList = tint(if (repeatActive) R.color.brand_to else R.color.text_muted)
        // Shuffle always uses the muted tint, because the state carries no shuffle flag.
        findViewById<ImageButton>(R.id.shuffleButton).imageTintList =
            tint(R.color.text_muted)

        // The visible tab is shown at full opacity and the other one is dimmed to 45%.
        tabYoutube.alpha = if (state.visibleTab == "youtube") 1f else 0.45f
        tabMusic.alpha = if (state.visibleTab == "music") 1f else 0.45f

        renderSleep(state.sleepTimer)

        // A reload happens only when the thumbnail URL changes, so frequent updates do not refetch
        // the same cover.
        if (state.thumbnail != coverUrl) loadCover(state.thumbnail)
    }

    private fun renderPlayPause(playing: Boolean) {
        playPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        playPause.contentDescription =
            getString(if (playing) R.string.action_pause else R.string.action_play)
    }

    private fun tint(colorRes: Int) = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))

    // ---- Cover und Farbe -------------------------------------------------

    private fun loadCover(url: String) {
        // coverUrl is updated before the load starts, so the callback can tell that a newer URL
        // has replaced this one.
        coverUrl = url
        if (url.isEmpty()) {
            cover.setImageDrawable(null)
            applyGradient(BACKGROUND)
            return
        }
        ImageCache.load(url, 544) { bitmap ->
            if (coverUrl != url || isDestroyed) return@load
            cover.setImageBitmap(bitmap)
            bitmap?.let { extractColor(it, url) }
        }
    }

    private fun extractColor(bitmap: Bitmap, forUrl: String) {
        // A palette from at most 12 colours is generated asynchronously. Its callback repeats the
        // stale check.
        Palette.from(bitmap).maximumColorCount(12).generate { palette ->
            if (coverUrl != forUrl || palette == null || isDestroyed) return@generate
            val dominant = palette.getDominantColor(BACKGROUND)
            // The colour falls back step by step: dark muted, then muted, then dominant, and
            // finally BACKGROUND.
            val base = palette.getDarkMutedColor(palette.getMutedColor(dominant))
            // The result is 80% cover tone and 20% BACKGROUND, so the top colour always stays
            // close to the dark base.
            animateGradient(ColorUtils.blendARGB(base, BACKGROUND, 0.2f))
        }
    }

    private fun animateGradient(target: Int) {
        // A running animation is cancelled first so that two animators do not fight over the
        // colour. The new one starts from the last applied frame.
        gradientAnimator?.cancel()
        gradientAnimator = ValueAnimator.ofArgb(gradientColor, target).apply {
            duration = 500
            addUpdateListener { applyGradient(it.animatedValue as Int) }
            start()
        }
    }

    /**
     * Every frame is recorded in gradientColor. The drawable runs from this colour at the top to
     * BACKGROUND at mid-height and stays at BACKGROUND down to the bottom.
     */
    private fun applyGradient(color: Int) {
        gradientColor = color
        gradient.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(color, BACKGROUND, BACKGROUND)
        )
    }

    // ---- Warteschlange und Playlists -------------------------------------

    private fun openList(mode: ListMode) {
        // The old rows are cleared and a loading message is shown before the request, so stale
        // content from the other mode never shows up.
        listMode = mode
        listPanel.visibility = View.VISIBLE
        listTitle.setText(if (mode == ListMode.QUEUE) R.string.pc_queue else R.string.pc_playlists)
        itemAdapter.setRows(emptyList())
        showListMessage(getString(R.string.pc_loading))
        loadList(mode, scrollToCurrent = true)
    }

    // ---- Sleep-Timer und Verlauf -----------------------------------------

    private fun renderSleep(seconds: Long?) {
        // The button text depends on the value: null means no timer, -1 means until the track
        // ends, and any other value is shown as a remaining time.
        sleepButton.text = when {
            seconds == null -> getString(R.string.pc_sleep)
            seconds == -1L -> getString(R.string.sleep_end_short)
            else -> SleepTimer.format(seconds)
        }
        sleepButton.compoundDrawableTintList =
            tint(if (seconds != null) R.color.brand_to else R.color.text)
    }

    private fun showPcSleepDialog() {
        val choices = SleepTimer.CHOICES
        // The label order must match the value mapping below. One label per CHOICES entry comes
        // first, then "end", then "off".
        val labels = choices.map { getString(R.string.sleep_minutes, it) } +
            getString(R.string.sleep_end) + getString(R.string.sleep_off)
        AlertDialog.Builder(this)
            .setTitle(R.string.sleep_title)
            .setItems(labels.toTypedArray()) { _, which ->
                // Hinter den Minuten folgen "bis Titelende" (-1) und "aus" (0).
                val value = when {
                    // For example, with four choices, index 4 maps to -1 and index 5 maps to 0.
                    which < choices.size -> choices[which]
                    which == choices.size -> -1
                    else -> 0
                }
                PcSession.request("sleep_timer", { put("value", value) }) { result ->
                    result.onFailure {
                        // A reply naming an unknown command is shown as a hint that the computer
                        // side is too old, not as a plain error.
                        val text = if (PcRemote.isUnknownCommand(it.message)) {
                            getString(R.string.pc_too_old)
                        } else {
                            it.message ?: it.javaClass.simpleName
                        }
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    private fun showPcHistory() {
        // Asks for the history with the value 200. Picking an entry asks the computer to play that
        // video.
        PcSession.request("history", { put("value", 200) }) { result ->
            if (isDestroyed) return@request
            result.onSuccess { json ->
                HistoryDialog.show(
                    this,
                    getString(R.string.history_pc_title),
                    PlayHistory.parsePcHistory(json),
                    { entry ->
                        PcSession.request("play_video", { put("video", entry.videoId) })
                    }
                )
            }
            result.onFailure {
                val text = if (PcRemote.isUnknownCommand(it.message)) {
                    getString(R.string.pc_too_old)
                } else {
                    it.message ?: it.javaClass.simpleName
                }
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A request that is still running is not cancelled here. Its reply is dropped because listMode
     * no longer matches.
     */
    private fun closeList() {
        listMode = null
        listPanel.visibility = View.GONE
    }

    private fun loadList(mode: ListMode, scrollToCurrent: Boolean) {
        val command = if (mode == ListMode.QUEUE) "queue" else "list_playlists"
        PcSession.request(command, {
            // The queue is always requested for the computer's active tab.
            if (mode == ListMode.QUEUE) put("target", PcSession.state.activeTab)
        }) { result ->
            if (listMode != mode || isDestroyed) return@request
            result.onSuccess { json ->
                if (mode == ListMode.QUEUE) {
                    queueItems = PcRemote.parseQueue(json)
                    itemAdapter.setRows(queueItems.map {
                        Row(
                            title = it.title.ifBlank { "–" },
                            subtitle = it.subtitle,
                            imageUrl = it.thumbnail,
                            iconRes = R.drawable.ic_queue_music,
                            highlighted = it.current
                        )
                    })
                    showListMessage(if (queueItems.isEmpty()) getString(R.string.pc_queue_empty) else null)
                    if (scrollToCurrent) {
                        // Index 0 is already at the top, so scrolling happens only for a later
                        // current item. When nothing is current, indexOfFirst gives -1 and there
                        // is no scroll.
                        val current = queueItems.indexOfFirst { it.current }
                        if (current > 0) itemList.setSelection(current)
                    }
                } else {
                    playlistItems = PcRemote.parsePlaylists(json)
                    itemAdapter.setRows(playlistItems.map {
                        Row(
                            title = it.title,
                            subtitle = "",
                            imageUrl = "",
                            iconRes = R.drawable.ic_library_music,
                            highlighted = false
                        )
                    })
                    // An empty message hides the message view, so only the rows are visible.
                    showListMessage(if (playlistItems.isEmpty()) getString(R.string.pc_playlists_empty) else null)
                }
            }
            result.onFailure {
                // Ein unbekannter Befehl ist keine Stoerung, sondern ein Hinweis,
                // den Pc zu aktualisieren.
                showListMessage(
                    if (PcRemote.isUnknownCommand(it.message)) getString(R.string.pc_update_pc)
                    else getString(R.string.pc_list_error, it.message ?: it.javaClass.simpleName)
                )
            }
        }
    }

    /**
     * Null hides the message entirely. Any text shows it above the list.
     */
    private fun showListMessage(text: String?) {
        listMessage.text = text
        listMessage.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun onListItemClicked(position: Int) {
        when (listMode) {
            ListMode.QUEUE -> {
                // Clicks outside the stored queue are ignored, for example right after the rows
                // were cleared.
                if (position !in queueItems.indices) return
                // The queue position travels as the numeric value.
                PcSession.send("play_queue_item", PcSession.state.activeTab, value = position.toDouble())
                // Sofort markieren; die Liste wird kurz danach neu geladen.
                itemAdapter.setHighlight(position)
                // Reloads the queue after 1.5 s, only if it is still open, and keeps the current
                // scroll position.
                main.postDelayed({
                    if (listMode == ListMode.QUEUE) loadList(ListMode.QUEUE, scrollToCurrent = false)
                }, 1_500)
            }
            ListMode.PLAYLISTS -> {
                // A playlist starts without waiting for the reply, and the list closes at once.
                val playlist = playlistItems.getOrNull(position) ?: return
                PcSession.request("play_playlist", { put("playlist", playlist.id) })
                closeList()
            }
            null -> Unit
        }
    }

    /** Eine Zeile mit Bild, Titel und Untertitel - gemeinsam fuer Geraete, Queue und Playlists. */
    private data class Row(
        val title: String,
        val subtitle: String,
        val imageUrl: String,
        @DrawableRes val iconRes: Int,
        val highlighted: Boolean
    )

    /**
     * Colours and density are read once when the adapter is created. Every row list given to it
     * replaces the previous one.
     */
    private class RowAdapter(private val context: Context) : BaseAdapter() {
        private var rows = listOf<Row>()
        private val brand = ContextCompat.getColor(context, R.color.brand_to)
        private val textColor = ContextCompat.getColor(context, R.color.text)
        private val density = context.resources.displayMetrics.density

        fun setRows(new: List<Row>) {
            rows = new
            notifyDataSetChanged()
        }

        fun setHighlight(index: Int) {
            // Copies the rows with only the given index highlighted. An index outside the list
            // clears every highlight.
            rows = rows.mapIndexed { i, row -> row.copy(highlighted = i == index) }
            notifyDataSetChanged()
        }

        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled. That is why tint, scale type and image are reset every time,
            // since a reused view still carries them from its last item.
            val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_row, parent, false)
            val row = rows[position]
            val title = view.findViewById<TextView>(R.id.rowTitle)
            val subtitle = view.findViewById<TextView>(R.id.rowSubtitle)
            val image = view.findViewById<ImageView>(R.id.rowImage)

            title.text = row.title
            title.setTextColor(if (row.highlighted) brand else textColor)
            subtitle.text = row.subtitle
            subtitle.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE

            // The tag holds the URL this view is waiting for. A late bitmap is only applied while
            // the tag still matches, so a recycled row never shows another item's image.
            image.tag = row.imageUrl
            image.scaleType = ImageView.ScaleType.CENTER
            image.setImageResource(row.iconRes)
            image.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.text_muted)
            )
            if (row.imageUrl.isNotEmpty()) {
                // The image is requested at 48 dp converted to pixels.
                ImageCache.load(row.imageUrl, (48 * density).toInt()) { bitmap ->
                    if (bitmap != null && image.tag == row.imageUrl) {
                        // The tint is removed, because it would colour over the real image.
                        image.imageTintList = null
                        image.scaleType = ImageView.ScaleType.CENTER_CROP
                        image.setImageBitmap(bitmap)
                    }
                }
            }
            return view
        }
    }

    /**
     * Wraps a dialog EditText in a layout with 20 dp padding at the sides and 10 dp at the top.
     */
    private fun EditText.padded(): View {
        val dp = (20 * resources.displayMetrics.density).toInt()
        return LinearLayout(this@PcRemoteActivity).apply {
            setPadding(dp, dp / 2, dp, 0)
            addView(this@padded, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Leaves every callback empty, so each listener above overrides only the events it needs.
     */
    private open class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = Unit
        override fun onStartTrackingTouch(bar: SeekBar) = Unit
        override fun onStopTrackingTouch(bar: SeekBar) = Unit
    }

    companion object {
        /**
         * Dark base colour. It serves as the bottom of the gradient, the colour with no cover, and
         * the final fallback for the palette.
         */
        private val BACKGROUND = Color.parseColor("#121212")

        /**
         * Opens the remote screen from any Context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PcRemoteActivity::class.java))
        }
    }
}

/*
 * The start: does the host's part under Robolectric and no more. It starts the stand-ins of
 * stubs/, points the app at them, launches MainActivity from the launcher intent, answers the
 * page's now-playing probe as the page would, opens the PC remote, Jam and friends screens the
 * way their buttons do, prints each screen's visible texts and saves a screenshot of each to
 * target/screens/. Run it with `mvn test -Pstart`.
 */
package de.melvelio.playtube

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import de.melvelio.playtube.stubs.DesktopPlayer
import de.melvelio.playtube.stubs.ReleaseServer
import de.melvelio.playtube.stubs.SyncServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {

    @Test
    fun start() {
        val sync = SyncServer().start()
        val releases = ReleaseServer().start()
        val desktop = DesktopPlayer().start()
        println("Stand-ins: sync server ${sync.url}, release server ${releases.url}, " +
            "desktop player 127.0.0.1:${desktop.port} (Kopplungscode ${desktop.pairingCode})")
        JamHub.server = sync.url
        PcRemote.discoveryAddress = "127.0.0.1"
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
            shadowOf(main.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascriptCallback
                ?.onReceiveValue("\"{\\\"title\\\":\\\"Bohemian Rhapsody\\\",\\\"artist\\\":\\\"Queen • A Night at the Opera\\\"," +
                    "\\\"playing\\\":true,\\\"currentTime\\\":42,\\\"duration\\\":355}\"")
            show(main, "main")
            open(main, R.id.pcRemoteButton, PcRemoteActivity::class.java, "pc_remote") {
                it.findViewById<TextView>(R.id.remoteStatus).text != it.getString(R.string.pc_searching)
            }
            open(main, R.id.jamButton, JamActivity::class.java, "jam")
            open(main, R.id.socialButton, SocialActivity::class.java, "friends")
        } finally {
            desktop.stop()
            releases.stop()
            sync.stop()
        }
    }

    /** Taps [button] on [from] and starts the Activity that the tap asked for. */
    private fun <T : Activity> open(from: Activity, button: Int, type: Class<T>, name: String,
                                    ready: (T) -> Boolean = { true }) {
        from.findViewById<View>(button).performClick()
        val intent = shadowOf(from).nextStartedActivity
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val until = System.currentTimeMillis() + 5_000
        while (!ready(activity) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        show(activity, name)
    }

    private fun show(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== $name (${activity.javaClass.simpleName}) ==")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> $file")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() }
            ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.let { "($it)" })
    }
}

package de.melvelio.playtube

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs what the main looper has due, after moving its clock on by [ms]. */
fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
}

/** Waits in real time until [done] holds, running the main looper (its clock moved on by [tickMs]). */
fun waitFor(what: String, timeoutMs: Long = 8_000, tickMs: Long = 0, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(tickMs)
        if (done()) return
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Answers the script the page was last asked to run, as the page would: JSON in a string literal. */
fun WebView.answer(script: String, json: JSONObject) {
    val shadow = shadowOf(this)
    check(shadow.lastEvaluatedJavascript == script) { "page was asked: ${shadow.lastEvaluatedJavascript}" }
    shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json.toString()))
}

/** What MediaScripts.PROBE returns for a song. */
fun probeState(title: String, artist: String, playing: Boolean = true, at: Double = 10.0,
               duration: Double = 200.0): JSONObject = JSONObject()
    .put("title", title).put("artist", artist).put("artwork", "https://img.example/$title.jpg")
    .put("playing", playing).put("currentTime", at).put("duration", duration)

fun lastScript(webView: WebView): String = shadowOf(webView).lastEvaluatedJavascript

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Every view of [type] below this one, in drawing order. */
fun <T : View> View.all(type: Class<T>): List<T> {
    if (visibility != View.VISIBLE) return emptyList()
    val own = if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList()
}

fun View.texts(): List<String> = all(TextView::class.java).map { it.text.toString() }

/** The view whose text is [text], for tapping. */
fun View.withText(text: String): View =
    all(TextView::class.java).firstOrNull { it.text.toString() == text } ?: error("no view says '$text' in ${texts()}")

/** Lines the Discord stand-in library reported (it appends to PLAYTUBE_DISCORD_LOG). */
fun discordLog(): List<String> =
    System.getenv("PLAYTUBE_DISCORD_LOG")?.let(::File)?.takeIf { it.exists() }?.readLines().orEmpty()

/**
 * Test-side redirect of the fixed https hosts in the app's code to the local stand-ins: an https
 * URL of a routed host opens plain http to the stand-in's address; other https hosts can't be
 * reached from these machines anyway.
 */
object LocalHttps {
    private val routes = ConcurrentHashMap<String, String>()
    private var installed = false

    @Synchronized
    fun route(host: String, to: String) {
        if (!installed) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null }
            installed = true
        }
        routes[host] = to
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val target = routes[url.host] ?: throw IOException("no route to ${url.host}")
            return URL(target + url.file).openConnection()
        }
    }
}

/** A member of the sync server's Jam or friends socket that a test drives, as another client would. */
class Peer(private val server: String, path: String, private val first: JSONObject) {
    val frames = CopyOnWriteArrayList<JSONObject>()
    /** The account's token, for a friends socket. */
    var token = ""
    private val socket = OkHttpClient().newWebSocket(
        Request.Builder().url(server.replaceFirst("http", "ws") + path).build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(first.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames += JSONObject(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })

    fun last(type: String): JSONObject? = frames.lastOrNull { it.optString("t") == type }

    /** The Jam state this member was sent last. */
    val state: JSONObject? get() = last("state")?.getJSONObject("state")

    fun send(type: String, fill: JSONObject.() -> Unit = {}) {
        socket.send(JSONObject().put("t", type).apply(fill).toString())
    }

    /** A REST call of this account. */
    fun call(method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        val request = Request.Builder().url(server + path)
            .header("Authorization", "Bearer $token").method(method, if (method == "GET") null
                else body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    companion object {
        fun jam(server: String, hello: JSONObject) = Peer(server, "/api/jam/ws", hello.put("client", "web"))

        /** Registers [name] by REST and opens its friends socket. */
        fun friend(server: String, name: String): Peer {
            val body = JSONObject().put("name", name).put("password", "geheim123").toString()
                .toRequestBody("application/json".toMediaType())
            val reply = OkHttpClient().newCall(Request.Builder().url("$server/api/account/register").post(body).build())
                .execute().use { JSONObject(it.body!!.string()) }
            return Peer(server, "/api/social/ws", JSONObject().put("t", "auth").put("token", reply.getString("token"))
                .put("client", "pc")).also { it.token = reply.getString("token") }
        }
    }
}

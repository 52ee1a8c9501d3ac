/*
 * Keeps the app's account state in one object: a token and name in shared preferences, plus the
 * user profile, friend list, incoming invites and a status message that the UI reads when a
 * listener fires. REST calls go through call(), which posts its results to the main thread. A
 * WebSocket opened with the stored token delivers ready, friends, invite and sign-out frames to
 * handle(). Frames are acted on only when they come from the current socket, and a lost connection
 * reconnects with a growing delay while a token exists. Invites without a sync code are queued, a
 * sync is started, and the JamHub listener that init registers sends them once a code exists.
 */
package de.melvelio.playtube

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/** Account und Freunde: Anmeldung am Server, Live-Verbindung über den
 *  /api/social/ws-Socket und Einladungen in Jam-Sessions. Das Parsen der
 *  Antworten und die Fehlercodes liegen in SocialLogic. */
object SocialHub {
    /** Derselbe Server wie der Jam-Code-Dienst. */
    private val server get() = JamHub.server
    /** Datenschutzerklärung zum Konto. */
    const val PRIVACY_URL = "https://legal.example/privacy/#konto"

    /**
     * Relies on init having stored the context; called earlier, the non-null assertion throws.
     */
    private fun prefs(): SharedPreferences = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun str(id: Int, vararg args: Any): String = appContext!!.getString(id, *args)

    /**
     * UI callbacks run on the main thread after each state change; the linked set keeps each
     * lambda once, in the order it was registered.
     */
    val listeners = linkedSetOf<() -> Unit>()
    /**
     * Iterates over a copy, so a listener may add or remove itself while being notified.
     */
    private fun notifyListeners() { listeners.toList().forEach { it.invoke() } }

    /**
     * Derived from the stored token, not the socket, so it stays true while offline or
     * reconnecting.
     */
    val signedIn get() = token() != null

    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * The read timeout of 0 applies to every call on this shared client, so the long-lived socket
     * is not dropped when silent, while the 30 s ping keeps it active.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    /**
     * A stored empty string counts as no token.
     */
    fun token() = prefs().getString(KEY_TOKEN, null)?.ifEmpty { null }
    fun savedName(): String = prefs().getString(KEY_NAME, "") ?: ""

    /** Einmal beim App-Start: Umgebung merken, Socket öffnen falls angemeldet,
     *  und auf Sync-Stände reagieren (wartende Einladungen abschicken). */
    fun init(context: Context) {
        // A second call returns here, so the JamHub listener is registered only once.
        if (appContext != null) return
        appContext = context.applicationContext
        JamHub.listeners += { onJamChanged() }
        if (token() != null) openSocket()
    }

    // -- Account -------------------------------------------------------------------------

    /** Aufruf gegen die Konto-API. done(json, fehlercode) wird auf dem Main-Thread
     *  gerufen; fehlercode ist null bei 2xx ohne ok=false. Ohne withToken oder ohne
     *  Token wird kein Authorization-Header gesendet. */
    fun call(method: String, path: String, body: JSONObject?, withToken: Boolean,
             done: (JSONObject?, String?) -> Unit) {
        val req = Request.Builder().url("$server$path")
        // A null body becomes an empty JSON object, so PATCH, DELETE and POST always carry a JSON
        // body.
        val payload = (body ?: JSONObject()).toString().toRequestBody(jsonType)
        // Any method other than GET, PATCH or DELETE is sent as POST.
        when (method) {
            "GET" -> req.get()
            "PATCH" -> req.patch(payload)
            "DELETE" -> req.delete(payload)
            else -> req.post(payload)
        }
        // The token is read now, before enqueueing; with no token the request goes out without the
        // header.
        if (withToken) token()?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Diagnostics.line("social: $path nicht erreichbar: $e")
                // The callback gets no JSON and the code "network", which errorText turns into the
                // matching string.
                main.post { done(null, "network") }
            }
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // A body that is not JSON yields null; use closes the response.
                val json = response.use { runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() }
                main.post {
                    // For example, 200 with {"ok":false} is an error, 200 without an ok field is
                    // success, and 404 goes to SocialLogic.errorOf(404, json).
                    if (code !in 200..299 || json?.optBoolean("ok", true) == false)
                        done(json, SocialLogic.errorOf(code, json))
                    else done(json, null)
                }
            }
        })
    }

    /** Token + Profil aus einer erfolgreichen Anmelden-/Registrieren-Antwort übernehmen
     *  und die Live-Verbindung mit dem neuen Token öffnen. */
    fun signedIn(json: JSONObject): Boolean {
        // Both a non-empty token and a parseable user are required; otherwise nothing is stored
        // and false is returned.
        val token = json.optString("token").ifEmpty { null } ?: return false
        val user = SocialLogic.parseUser(json.optJSONObject("user")) ?: return false
        this.user = user
        prefs().edit().putString(KEY_TOKEN, token).putString(KEY_NAME, user.name).apply()
        // Clears an earlier message, such as the reason from forget.
        message = ""
        // openSocket closes any previous socket, so the new token gets a fresh connection.
        openSocket()
        notifyListeners()
        return true
    }

    fun logout() {
        // call() adds the header before forget removes the token, so the server logout still
        // carries it; its result is ignored.
        if (token() != null)
            call("POST", "/api/account/logout", null, true) { _, _ -> }
        forget(str(R.string.social_logged_out))
    }

    /** Alles lokal vergessen und reason als Meldung setzen. */
    fun forget(reason: String) {
        // Only the token is removed; the saved name stays, so savedName still returns it
        // afterwards.
        prefs().edit().remove(KEY_TOKEN).apply()
        // With socket set to null, the old socket's close callback fails the identity check, and
        // lost() would not reconnect anyway without a token.
        socket?.close(1000, null); socket = null
        user = null; connected = false
        friends = SocialLogic.Friends.EMPTY
        invites.clear(); pendingInvites.clear(); invited.clear()
        lastPresence = null
        message = reason
        notifyListeners()
    }

    // -- Freunde -------------------------------------------------------------------------

    /** Profil-Schalter „share“ setzen. */
    fun setShare(share: Boolean) = call("PATCH", "/api/account",
        JSONObject().put("share", share), true) { json, error ->
        if (error != null) message = errorText(error)
        // The profile is updated from the response even when an error came back, provided the
        // response holds a user.
        SocialLogic.parseUser(json?.optJSONObject("user"))?.let { user = it }
        notifyListeners()
    }

    /** Freundschafts-Aktion ausführen. Ergebnistext in message, done bekommt
     *  den Fehlercode (oder null). */
    fun friendAction(action: String, id: String, done: (String?) -> Unit = {}) =
        call("POST", "/api/friends/$action", JSONObject().put("id", id), true) { json, error ->
            message = when {
                // An error wins; otherwise the server status "requested" or "friends" picks the
                // text, and anything else leaves the message empty.
                error != null -> errorText(error)
                json?.optString("status") == "requested" -> str(R.string.social_requested)
                json?.optString("status") == "friends" -> str(R.string.social_now_friends)
                else -> ""
            }
            notifyListeners()
            // done runs after the listeners, with the same error code.
            done(error)
        }

    fun errorText(error: String): String {
        // Maps a code to the resource social_error_<code>, e.g. "network" to social_error_network;
        // getIdentifier returns 0 for unknown codes, which fall back to social_error_failed.
        val id = appContext!!.resources.getIdentifier(
            "social_error_$error", "string", appContext!!.packageName)
        return if (id != 0) str(id) else str(R.string.social_error_failed)
    }

    // -- Live-Verbindung -----------------------------------------------------------------

    private var socket: WebSocket? = null
    /**
     * Becomes true only on the server's ready frame, not when the socket opens.
     */
    var connected = false
        private set
    /**
     * Starts at 2 s, doubles after each loss and resets once a socket opens.
     */
    private var reconnectDelay = 2000L

    private fun openSocket() {
        val token = token() ?: return
        // The replaced socket's later callbacks are ignored because socket no longer points to it.
        socket?.close(1000, null)
        val url = server.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") +
            "/api/social/ws"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Anmeldung per Auth-Nachricht als erstes Frame.
                webSocket.send(JSONObject().put("t", "auth").put("token", token)
                    .put("client", "android").toString())
                // Shared state is touched only on the main thread; a socket replaced in the
                // meantime is ignored.
                main.post {
                    if (socket !== webSocket) return@post
                    reconnectDelay = 2000L
                    // Replays the last presence so the server learns the current playback after a
                    // reconnect.
                    lastPresence?.let { webSocket.send(it) }
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames are handled on the main thread in arrival order, and only from the
                // current socket.
                main.post { if (socket === webSocket) handle(text) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Diagnostics.line("social: Verbindung fehlgeschlagen: $t")
                main.post { if (socket === webSocket) lost() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (socket === webSocket) lost() }
            }
        })
    }

    private fun lost() {
        socket = null; connected = false
        notifyListeners()
        if (token() == null) return
        // Re-checks on firing, because sign-in may have opened a new socket or forget may have
        // removed the token in the meantime.
        main.postDelayed({ if (socket == null && token() != null) openSocket() }, reconnectDelay)
        // Successive waits are 2, 4, 8, 16, 32, then 60 s each, since doubling 32 s gives 64 s,
        // which is capped at 60 s.
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(60000L)
    }

    private fun handle(text: String) {
        // Frames that are not JSON, and unknown "t" values, are ignored.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("t")) {
            "ready" -> {
                connected = true
                SocialLogic.parseUser(msg.optJSONObject("user"))?.let {
                    user = it; prefs().edit().putString(KEY_NAME, it.name).apply()
                }
                lastPresence?.let { socket?.send(it) }
                notifyListeners()
            }
            "friends" -> { friends = SocialLogic.parseFriends(msg); notifyListeners() }
            "invite" -> {
                SocialLogic.parseInvite(msg)?.let { invite ->
                    invites.removeAll { it.first.fromId == invite.fromId }
                    invites += invite to System.currentTimeMillis()
                    notifyInvite(invite)
                }
                notifyListeners()
            }
            "invited" -> {
                // delivered=false means the friend is not reachable now, so the text says the
                // invite arrives later.
                message = str(if (msg.optBoolean("delivered")) R.string.social_invited
                else R.string.social_invited_later)
                notifyListeners()
            }
            "error" -> {
                // Only errors for an invite change the message; others still notify listeners.
                if (msg.optString("for") == "invite") message = errorText(msg.optString("error"))
                notifyListeners()
            }
            "signedOut" -> forget(errorText(
                if (msg.optString("reason") == "unauthorized") "session_expired"
                else msg.optString("reason")))
        }
    }

    // -- Wiedergabe der Hörer ------------------------------------------------------------

    private var lastPresence: String? = null

    /** Geänderte Wiedergabe an den Server senden. Ohne Anmeldung wird nichts
     *  gesendet. */
    fun observe(info: NowPlaying, videoId: String?) {
        if (token() == null) return
        val json = SocialLogic.presence(info, videoId).toString()
        // Deduplicates on the serialized JSON; the value is kept even while disconnected so onOpen
        // and ready can send it later.
        if (json == lastPresence) return
        lastPresence = json
        // Sends only after ready has set connected.
        if (connected) socket?.send(json)
    }

    // -- Einladungen ---------------------------------------------------------------------

    /** Aktive eingehende Einladungen, von abgelaufenen befreit. */
    fun activeInvites(): List<SocialLogic.Invite> {
        val now = System.currentTimeMillis()
        // Expires on read: an invite received at time t is dropped from t + 15 min + 1 ms on.
        invites.removeAll { now - it.second > INVITE_TTL_MS }
        return invites.map { it.first }
    }

    /**
     * Each invite is paired with its receive time in milliseconds.
     */
    val invites = ArrayList<Pair<SocialLogic.Invite, Long>>()

    /** Einladung verwerfen und ihre Benachrichtigung entfernen. */
    fun dismiss(inviteId: String) {
        invites.removeAll { it.first.id == inviteId }
        // Uses the same id as notifyInvite, the hash of the invite id.
        notificationManager()?.cancel(inviteId.hashCode())
        notifyListeners()
    }

    /** Einladen: mit offener Session sofort; sonst eine Session mit dem aktuellen
     *  Video starten und die Einladung nachreichen, sobald der Code da ist. */
    fun invite(friendId: String) {
        // With a sync code the invite is sent at once; otherwise it is queued.
        JamHub.code?.let { sendInvite(friendId, it) } ?: run {
            // Checked before adding, so only the first queued friend starts a sync; later ones
            // wait for the same code.
            val first = pendingInvites.isEmpty()
            pendingInvites += friendId
            message = str(R.string.social_starting_sync)
            if (first) {
                // Nur das erste Vormerken startet die Session.
                val name = JamHub.savedName().ifBlank { user?.name ?: savedName() }
                // Without a page video no add message is passed to the new sync.
                val add = JamHub.pageVideo?.let {
                    JSONObject().put("t", "add").put("videoId", it.videoId)
                        .put("title", it.title).put("artist", it.artist)
                }
                JamHub.start(name, add)
            }
        }
        notifyListeners()
    }

    /**
     * A set, so inviting the same friend twice while waiting queues them once.
     */
    private val pendingInvites = mutableSetOf<String>()
    private var invitedCode: String? = null
    /** Freunde, die in diesen Sync schon eingeladen wurden. */
    val invited = hashSetOf<String>()

    private fun sendInvite(friendId: String, code: String) {
        // A socket that is down, as while reconnecting, takes no frame: that is said, and nobody
        // counts as invited.
        if (socket?.send(JSONObject().put("t", "invite").put("to", friendId).put("code", code)
                .toString()) != true) { message = errorText("network"); return }
        // A new code starts a new invited list, so marks from an earlier sync do not carry over.
        if (invitedCode != code) { invitedCode = code; invited.clear() }
        invited += friendId
    }

    /**
     * Queued friends count as invited; sent ones only while JamHub still has the code they were
     * sent with.
     */
    fun isInvited(friendId: String) = friendId in pendingInvites ||
        (invitedCode != null && invitedCode == JamHub.code && friendId in invited)

    /**
     * Runs on every JamHub change but acts only when a code exists and invites are queued.
     */
    private fun onJamChanged() {
        val code = JamHub.code ?: return
        if (pendingInvites.isEmpty()) return
        // The queue is copied and cleared before sending, so a failed send is not retried.
        val waiting = pendingInvites.toList()
        pendingInvites.clear()
        waiting.forEach { sendInvite(it, code) }
        notifyListeners()
    }

    // -- Benachrichtigungen --------------------------------------------------------------

    private fun notificationManager() =
        appContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    private fun notifyInvite(invite: SocialLogic.Invite) {
        val context = appContext ?: return
        // On Android 13 and later, without the notification permission nothing is shown, but the
        // invite stays in the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return
        val nm = notificationManager() ?: return
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, str(R.string.channel_invites), NotificationManager.IMPORTANCE_HIGH))
        val tap = Intent(context, SocialActivity::class.java)
            .putExtra("join_invite", invite.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code per invite gives each invite its own PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes its extras.
        val pending = PendingIntent.getActivity(context, invite.id.hashCode(), tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val body = invite.songTitle?.let { str(R.string.social_invite_playing, it) }
            ?: str(R.string.social_invite_tap)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(str(R.string.social_invite_from, invite.fromName))
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setTimeoutAfter(INVITE_TTL_MS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // A repeated invite id replaces the earlier notification instead of adding one.
        nm.notify(invite.id.hashCode(), notification)
    }

    private const val PREFS = "social"
    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "name"
    private const val CHANNEL_ID = "invites"
    /**
     * 15 × 60 × 1000 = 900,000 ms, the lifetime of an incoming invite.
     */
    private const val INVITE_TTL_MS = 15 * 60 * 1000L

    var user: SocialLogic.User? = null
        private set
    /**
     * Replaced as a whole by each friends frame and reset to EMPTY by forget.
     */
    var friends: SocialLogic.Friends = SocialLogic.Friends.EMPTY
        private set
    /** Letzte Meldung zum Konto (Fehler- oder Erfolgstext, darf leer sein). */
    var message: String = ""
}

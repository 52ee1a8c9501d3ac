/*
 * Stand-in for the sync server (BuildConfig.JAM_SERVER), which these machines can't reach: one
 * small server on loopback, built on OkHttp's MockWebServer, that keeps everything in memory.
 *  - Friends (a sign-in service, so a plain stand-in): accounts with name, e-mail, password and
 *    tokens; the REST calls of SocialHub and SocialActivity under /api/account and /api/friends;
 *    the /api/social/ws socket (auth → ready + friends, presence, invite, signedOut).
 *  - Jam: sessions under 6-character codes on the /api/jam/ws socket; members, queue, current
 *    item, history and playback (paused / position / ref); every member gets the new state after
 *    each frame; search and playlists come from the small catalogue below.
 *  - Diagnostics: POST /api/diag keeps each report it accepts.
 */
package de.melvelio.playtube.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SyncServer : Dispatcher() {
    private val web = MockWebServer()
    private val random = SecureRandom()

    /** Base address, to put into JamHub.server. */
    val url: String get() = web.url("/").toString().trimEnd('/')

    /** Reports that POST /api/diag accepted. */
    val diagReports = CopyOnWriteArrayList<JSONObject>()
    /** Logins that asked for a password reset mail. */
    val resetRequests = CopyOnWriteArrayList<String>()

    /** Every connection accepted, for dropConnections. */
    private val connections = CopyOnWriteArrayList<Socket>()

    fun start(): SyncServer {
        web.dispatcher = this
        web.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { connections += it }
            }
            // The three overloads that take a port throw UnsupportedOperationException, whereas
            // the JDK's default ServerSocketFactory returns a ServerSocket bound to that port.
            // Only the no-argument createServerSocket above works here. It returns an unbound
            // socket that adds every socket it accepts to connections.
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) =
                throw UnsupportedOperationException()
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Closes every open socket and stops, as a server that goes away. */
    fun stop() {
        dropJamConnections()
        synchronized(this) { accounts.values.flatMap { it.sockets }.forEach { it.close(1001, null) } }
        // Throws when a client has not answered the close yet; the port is closed by then.
        runCatching { web.shutdown() }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            path == "/api/social/ws" -> MockResponse().withWebSocketUpgrade(SocialSocket())
            path == "/api/jam/ws" -> MockResponse().withWebSocketUpgrade(JamSocket())
            path == "/api/diag" && request.method == "POST" -> {
                diagReports += JSONObject(request.body.readUtf8())
                MockResponse().setBody("{\"ok\":true}")
            }
            path.startsWith("/api/account") || path.startsWith("/api/friends") ->
                synchronized(this) { social(request, path) }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun newId(length: Int, alphabet: String = "abcdefghijkmnpqrstuvwxyz23456789") =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    private fun send(socket: WebSocket?, type: String, fill: JSONObject.() -> Unit = {}) {
        socket?.send(JSONObject().put("t", type).apply(fill).toString())
    }

    // ---- Friends -------------------------------------------------------------------------

    private class Account(val id: String, val name: String, val email: String, var password: String) {
        var share = true
        val sockets = mutableListOf<WebSocket>()
        var client = "android"
        var presence: JSONObject? = null
        val heldInvites = mutableListOf<JSONObject>()
        fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("email", email)
            .put("share", share)
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val friendships = HashSet<Set<String>>()
    /** Friend requests as (from, to). */
    private val requests = LinkedHashSet<Pair<String, String>>()

    private fun reply(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(body.toString())

    private fun ok(fill: JSONObject.() -> Unit = {}) = reply(200, JSONObject().put("ok", true).apply(fill))
    private fun fail(status: Int, error: String) =
        reply(status, JSONObject().put("ok", false).put("error", error))

    private fun signedIn(account: Account): MockResponse {
        val token = newId(32)
        tokens[token] = account
        return ok { put("token", token); put("user", account.json()) }
    }

    private fun find(login: String): Account? =
        accounts.values.firstOrNull { it.name.equals(login, true) || it.email.isNotEmpty() && it.email.equals(login, true) }

    private fun social(request: RecordedRequest, path: String): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        when (path) {
            "/api/account/register" -> {
                val name = body.optString("name").trim()
                val email = body.optString("email").trim()
                val password = body.optString("password")
                return when {
                    !Regex("[\\p{L}0-9_.-]{3,24}").matches(name) -> fail(400, "bad_name")
                    find(name) != null -> fail(409, "name_taken")
                    email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}").matches(email) -> fail(400, "bad_email")
                    email.isNotEmpty() && find(email) != null -> fail(409, "email_taken")
                    password.length < 8 -> fail(400, "password_short")
                    password.length > 128 -> fail(400, "password_long")
                    else -> Account(newId(12), name, email, password).let {
                        accounts[it.id] = it
                        signedIn(it)
                    }
                }
            }
            "/api/account/login" -> {
                val account = find(body.optString("login").trim())
                if (account == null || account.password != body.optString("password")) return fail(401, "wrong_login")
                return signedIn(account)
            }
            "/api/account/reset" -> {
                resetRequests += body.optString("login")
                return ok()
            }
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = tokens[token] ?: return fail(401, "unauthorized")
        when {
            path == "/api/account/logout" -> {
                tokens.remove(token)
                return ok()
            }
            path == "/api/account" && request.method == "PATCH" -> {
                if (body.has("share")) me.share = body.optBoolean("share")
                pushFriendsAround(me)
                return ok { put("user", me.json()) }
            }
            path == "/api/account" && request.method == "DELETE" -> {
                if (body.optString("password") != me.password) return fail(403, "wrong_password")
                val friends = friendsOf(me)
                accounts.remove(me.id)
                tokens.values.removeAll { it === me }
                friendships.removeAll { me.id in it }
                requests.removeAll { it.first == me.id || it.second == me.id }
                me.sockets.toList().forEach { it.close(1000, null) }
                friends.forEach { pushFriends(it) }
                return ok()
            }
            path == "/api/friends/search" -> {
                val q = request.requestUrl?.queryParameter("q").orEmpty().trim()
                if (q.length < 2) return fail(400, "failed")
                val results = JSONArray()
                accounts.values.filter { it !== me && it.name.contains(q, true) }.take(20).forEach {
                    results.put(JSONObject().put("id", it.id).put("name", it.name).put("relation", relation(me, it)))
                }
                return ok { put("results", results) }
            }
            path.startsWith("/api/friends/") -> {
                val other = accounts[body.optString("id")] ?: return fail(404, "user_not_found")
                val result = friendAction(path.removePrefix("/api/friends/"), me, other)
                    ?: return ok {
                        put("status", when (relation(me, other)) {
                            "friend" -> "friends"
                            "outgoing" -> "requested"
                            else -> "none"
                        })
                    }
                return result
            }
        }
        return fail(404, "failed")
    }

    /** Runs one friend action; null when it went through, else the error reply. */
    private fun friendAction(action: String, me: Account, other: Account): MockResponse? {
        val pair = setOf(me.id, other.id)
        when (action) {
            "request" -> when {
                other === me -> return fail(400, "failed")
                pair in friendships -> return fail(409, "already_friends")
                (me.id to other.id) in requests -> return fail(409, "already_requested")
                requests.remove(other.id to me.id) -> friendships += pair
                else -> requests += me.id to other.id
            }
            "accept" -> if (requests.remove(other.id to me.id)) friendships += pair else return fail(404, "no_request")
            "decline" -> if (!requests.remove(other.id to me.id)) return fail(404, "no_request")
            "withdraw" -> if (!requests.remove(me.id to other.id)) return fail(404, "no_request")
            "remove" -> if (!friendships.remove(pair)) return fail(404, "not_friends")
            else -> return fail(404, "failed")
        }
        pushFriends(me)
        pushFriends(other)
        return null
    }

    private fun relation(me: Account, other: Account): String = when {
        setOf(me.id, other.id) in friendships -> "friend"
        (other.id to me.id) in requests -> "incoming"
        (me.id to other.id) in requests -> "outgoing"
        else -> ""
    }

    private fun friendsOf(me: Account) =
        friendships.filter { me.id in it }.mapNotNull { pair -> accounts[pair.first { it != me.id }] }

    private fun friendsFrame(me: Account): JSONObject {
        val friends = JSONArray()
        friendsOf(me).forEach { friend ->
            val track = friend.presence?.takeIf { friend.share && it.optBoolean("playing") }
            val status = when {
                friend.sockets.isEmpty() -> "offline"
                track != null -> "listening"
                else -> "online"
            }
            friends.put(JSONObject().put("id", friend.id).put("name", friend.name).put("status", status)
                .put("client", friend.client).apply {
                    if (track != null && status == "listening") put("track", JSONObject()
                        .put("title", track.optString("title")).put("artist", track.optString("artist"))
                        .put("thumb", track.opt("thumb")).put("videoId", track.opt("videoId")))
                })
        }
        fun persons(list: List<String>) = JSONArray().apply {
            list.mapNotNull { accounts[it] }.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) }
        }
        return JSONObject().put("t", "friends").put("friends", friends)
            .put("incoming", persons(requests.filter { it.second == me.id }.map { it.first }))
            .put("outgoing", persons(requests.filter { it.first == me.id }.map { it.second }))
    }

    private fun pushFriends(account: Account) {
        val frame = friendsFrame(account).toString()
        account.sockets.forEach { it.send(frame) }
    }

    private fun pushFriendsAround(account: Account) {
        pushFriends(account)
        friendsOf(account).forEach { pushFriends(it) }
    }

    private inner class SocialSocket : WebSocketListener() {
        private var account: Account? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@SyncServer) { handle(webSocket, text) }
        }

        private fun handle(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            val me = account
            if (msg.optString("t") == "auth") {
                val found = tokens[msg.optString("token")]
                if (found == null) {
                    send(webSocket, "signedOut") { put("reason", "unauthorized") }
                    webSocket.close(1000, null)
                    return
                }
                account = found
                found.client = msg.optString("client", "android")
                found.sockets += webSocket
                send(webSocket, "ready") { put("user", found.json()) }
                webSocket.send(friendsFrame(found).toString())
                found.heldInvites.forEach { webSocket.send(it.toString()) }
                found.heldInvites.clear()
                friendsOf(found).forEach { pushFriends(it) }
                return
            }
            if (me == null || tokens.values.none { it === me }) {
                send(webSocket, "signedOut") { put("reason", "unauthorized") }
                return
            }
            when (msg.optString("t")) {
                "presence" -> {
                    me.presence = msg
                    friendsOf(me).forEach { pushFriends(it) }
                }
                "invite" -> {
                    val to = accounts[msg.optString("to")]
                    val session = sessions[msg.optString("code")]
                    val error = when {
                        to == null || setOf(me.id, to.id) !in friendships -> "not_friends"
                        session == null -> "jam_not_found"
                        else -> null
                    }
                    if (error != null) {
                        send(webSocket, "error") { put("for", "invite"); put("error", error) }
                        return
                    }
                    val invite = JSONObject().put("t", "invite").put("id", newId(10))
                        .put("from", JSONObject().put("id", me.id).put("name", me.name))
                        .put("code", session!!.code)
                        .apply { session.current?.let { put("current", JSONObject().put("title", it.title)) } }
                    val delivered = to!!.sockets.isNotEmpty()
                    if (delivered) to.sockets.forEach { it.send(invite.toString()) } else to.heldInvites += invite
                    send(webSocket, "invited") { put("delivered", delivered) }
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(this@SyncServer) {
                val me = account ?: return
                me.sockets.remove(webSocket)
                friendsOf(me).forEach { pushFriends(it) }
            }
        }
    }

    // ---- Jam -------------------------------------------------------------------------------

    private class Item(val id: String, val videoId: String, val title: String, val artist: String,
                       val thumb: String, val dur: Double?, val by: String, val byName: String) {
        fun json(): JSONObject = JSONObject().put("id", id).put("videoId", videoId).put("title", title)
            .put("artist", artist).put("thumb", thumb).put("dur", dur ?: JSONObject.NULL)
            .put("by", by).put("byName", byName)
    }

    private class Member(val id: String, var name: String, var client: String, var socket: WebSocket?) {
        var cantPlay = false
    }

    private class Session(val code: String) {
        val members = LinkedHashMap<String, Member>()
        var hostId = ""
        var allControl = false
        var current: Item? = null
        val queue = mutableListOf<Item>()
        val history = mutableListOf<Item>()
        var paused = true
        var position = 0.0
        var ref = 0.0
    }

    private val sessions = HashMap<String, Session>()

    private fun now() = System.currentTimeMillis().toDouble()

    private fun Session.positionNow(): Double = if (paused) position else position + (now() - ref) / 1000.0

    private fun Session.setPlayback(paused: Boolean, position: Double) {
        this.paused = paused
        this.position = position
        this.ref = now()
    }

    private fun Session.play(item: Item?) {
        current?.let { history += it }
        current = item
        setPlayback(item == null, 0.0)
    }

    private fun Session.canControl(member: Member) = member.id == hostId || allControl

    private fun Session.stateFor(member: Member): JSONObject = JSONObject()
        .put("code", code).put("you", member.id).put("hostId", hostId).put("allControl", allControl)
        .put("canControl", canControl(member)).put("features", JSONObject().put("search", true))
        .put("members", JSONArray().apply {
            members.values.forEach {
                put(JSONObject().put("id", it.id).put("name", it.name).put("client", it.client)
                    .put("online", it.socket != null).put("host", it.id == hostId).put("cantPlay", it.cantPlay))
            }
        })
        .put("current", current?.json() ?: JSONObject.NULL)
        .put("queue", JSONArray().apply { queue.forEach { put(it.json()) } })
        .put("history", JSONArray().apply { history.takeLast(50).forEach { put(it.json()) } })
        .put("playback", JSONObject().put("paused", paused).put("position", position).put("ref", ref))
        .put("serverNow", now())

    /** Ends the session: each member is told why ([reason] for that member) and let go. */
    private fun Session.end(reason: (Member) -> String) {
        sessions.remove(code)
        members.values.forEach { m ->
            send(m.socket, "ended") { put("reason", reason(m)) }
            m.socket?.close(1000, null)
        }
    }

    private fun Session.broadcast() {
        members.values.forEach { m -> send(m.socket, "state") { put("state", stateFor(m)) } }
    }

    private fun catalogItem(videoId: String, by: Member, title: String = "", artist: String = "",
                            thumb: String = "", dur: Double? = null): Item {
        val known = CATALOG.firstOrNull { it.videoId == videoId }
        return Item(newId(8), videoId, title.ifBlank { known?.title ?: videoId },
            artist.ifBlank { known?.artist.orEmpty() }, thumb.ifBlank { known?.thumb.orEmpty() },
            dur ?: known?.dur, by.id, by.name)
    }

    private inner class JamSocket : WebSocketListener() {
        private var session: Session? = null
        private var member: Member? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@SyncServer) { handle(webSocket, text) }
        }

        private fun handle(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = msg.optString("t")
            if (type == "clock") {
                send(webSocket, "clock") { put("t0", msg.optDouble("t0")); put("serverNow", now()) }
                return
            }
            if (type == "create" || type == "join") {
                enter(webSocket, msg)
                return
            }
            val s = session ?: return send(webSocket, "error") { put("error", "offline") }
            val me = member ?: return
            fun error(code: String) = send(webSocket, "error") { put("error", code) }
            fun item(id: String) = s.queue.firstOrNull { it.id == id }
            when (type) {
                "add" -> {
                    val playlist = msg.optString("playlistId")
                    val videoId = msg.optString("videoId")
                    val items = when {
                        playlist.isNotEmpty() -> PLAYLISTS[playlist]?.map { catalogItem(it, me) }
                            ?: return error("playlist")
                        !Regex("[A-Za-z0-9_-]{11}").matches(videoId) -> return error("bad_video")
                        else -> listOf(catalogItem(videoId, me, msg.optString("title"),
                            msg.optString("artist"), msg.optString("thumb"),
                            msg.optDouble("dur").takeIf { it.isFinite() }))
                    }
                    if (s.queue.size + items.size > MAX_QUEUE) return error("queue_full")
                    s.queue += items
                    if (s.current == null) s.play(s.queue.removeAt(0))
                    send(webSocket, "added") { if (playlist.isNotEmpty()) put("playlist", playlist) }
                }
                "search" -> {
                    val q = msg.optString("q").trim().lowercase()
                    val found = CATALOG.filter { q.isNotEmpty() && (it.title.lowercase().contains(q) || it.artist.lowercase().contains(q)) }
                    send(webSocket, "results") {
                        put("items", JSONArray().apply { found.forEach { put(it.json().put("id", "")) } })
                    }
                    return
                }
                "cantPlay" -> me.cantPlay = msg.optBoolean("value")
                "ended" -> if (s.current?.id == msg.optString("itemId")) s.play(s.queue.removeFirstOrNull())
                "kick", "makeHost", "allControl", "end" -> {
                    if (me.id != s.hostId) return error("not_allowed")
                    val target = s.members[msg.optString("memberId")]
                    when (type) {
                        "kick" -> if (target != null && target !== me) {
                            s.members.remove(target.id)
                            send(target.socket, "ended") { put("reason", "kicked") }
                            target.socket?.close(1000, null)
                        }
                        "makeHost" -> if (target != null) s.hostId = target.id
                        "allControl" -> s.allControl = msg.optBoolean("value")
                        "end" -> return s.end { if (it === me) "over" else "host" }
                    }
                }
                "leave" -> {
                    s.members.remove(me.id)
                    session = null; member = null
                    if (s.members.isEmpty()) {
                        sessions.remove(s.code)
                        return
                    }
                    if (s.hostId == me.id) s.hostId = s.members.keys.first()
                }
                else -> {
                    if (!s.canControl(me)) return error("not_allowed")
                    when (type) {
                        "play" -> s.setPlayback(false, s.positionNow())
                        "pause" -> s.setPlayback(true, s.positionNow())
                        "seek" -> s.setPlayback(s.paused, msg.optDouble("position", 0.0).coerceAtLeast(0.0))
                        "next" -> s.play(s.queue.removeFirstOrNull())
                        "previous" -> {
                            val last = if (s.positionNow() > 3) null else s.history.removeLastOrNull()
                            if (last == null) s.setPlayback(s.paused, 0.0) else {
                                s.current?.let { s.queue.add(0, it) }
                                s.current = last
                                s.setPlayback(false, 0.0)
                            }
                        }
                        "remove" -> item(msg.optString("itemId"))?.let { s.queue.remove(it) }
                        "playNow" -> item(msg.optString("itemId"))?.let { s.queue.remove(it); s.play(it) }
                        "pick" -> s.play(catalogItem(msg.optString("videoId"), me,
                            msg.optString("title"), msg.optString("artist")))
                        else -> return error("other")
                    }
                }
            }
            s.broadcast()
        }

        private fun enter(webSocket: WebSocket, msg: JSONObject) {
            val name = msg.optString("name").trim().ifEmpty { "?" }
            val client = msg.optString("client", "android")
            val s: Session
            if (msg.optString("t") == "create") {
                s = Session(generateSequence { newId(6, CODE_ALPHABET) }.first { it !in sessions })
                sessions[s.code] = s
            } else {
                s = sessions[msg.optString("code")] ?: return send(webSocket, "error") { put("error", "not_found") }
            }
            val known = s.members[msg.optString("member")]
            val me = known ?: run {
                if (s.members.size >= MAX_MEMBERS) return send(webSocket, "error") { put("error", "full") }
                Member(newId(8), name, client, null).also { s.members[it.id] = it }
            }
            me.socket = webSocket
            if (s.hostId.isEmpty()) s.hostId = me.id
            session = s; member = me
            s.broadcast()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(this@SyncServer) {
                val me = member ?: return
                if (me.socket === webSocket) me.socket = null
                session?.broadcast()
            }
        }
    }

    /** Ends every Jam, as the server does when they expire. */
    fun expireJams() = synchronized(this) { sessions.values.toList().forEach { it.end { "expired" } } }

    /** Drops every open Jam connection, as a network loss would. */
    fun dropJamConnections() = synchronized(this) {
        sessions.values.flatMap { it.members.values }.mapNotNull { it.socket }.forEach { it.close(1001, null) }
    }

    /** Cuts every connection with no close frame, as a network loss would. */
    fun dropConnections() = connections.forEach { it.close() }

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val MAX_MEMBERS = 10
        const val MAX_QUEUE = 100

        /** The songs that search and playlists draw on. */
        val CATALOG = listOf(
            Item("", "dQw4w9WgXcQ", "Never Gonna Give You Up", "Rick Astley", "", 213.0, "", ""),
            Item("", "kJQP7kiw5Fk", "Despacito", "Luis Fonsi", "", 282.0, "", ""),
            Item("", "9bZkp7q19f0", "Gangnam Style", "PSY", "", 253.0, "", ""),
            Item("", "fJ9rUzIMcZQ", "Bohemian Rhapsody", "Queen", "", 355.0, "", ""),
            Item("", "hTWKbfoikeg", "Smells Like Teen Spirit", "Nirvana", "", 301.0, "", ""),
            Item("", "YQHsXMglC9A", "Hello", "Adele", "", 367.0, "", ""),
        )
        val PLAYLISTS = mapOf(
            "PLrockclassics01" to listOf("fJ9rUzIMcZQ", "hTWKbfoikeg"),
            "PLpopparty000001" to listOf("kJQP7kiw5Fk", "9bZkp7q19f0", "YQHsXMglC9A"),
        )
    }
}

package de.melvelio.playtube

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/**
 * Process-global PC connection.
 *
 * Owns a single [PcRemote.Connection], reconnects itself when it drops, and
 * lets listeners subscribe to its phase, device and state.
 *
 * Liveness is inferred from outcome, not a dedicated heartbeat: status polling
 * and commands both transact on the connection, so when they fail with a
 * transport error the connection is treated as lost. A foreground service is
 * started while a session is running.
 */
object PcSession {
    const val PREFS = "pc_remote"
    const val KEY_LAST_HOST = "last_host"
    const val KEY_TOKEN_FOR = "token:"
    const val KEY_NAME_FOR = "name:"

    enum class Phase { IDLE, CONNECTING, CONNECTED, RECONNECTING }

    /** Why the connection ended up in [Phase.IDLE]. */
    enum class Problem {
        /** The PC rejected the stored token; pairing is needed again. */
        PAIRING_REQUIRED,

        /** Connecting or pairing failed. */
        FAILED,

        /** Was connected, dropped, and could not come back. */
        LOST,
    }

    private const val RECONNECT_ATTEMPTS = 5
    private const val POLL_VISIBLE_MS = 1_000L
    private const val POLL_BACKGROUND_MS = 4_000L

    interface Listener {
        /** State, device or phase changed — re-read this from [phase]/[state]/[device]. */
        fun onUpdate()

        fun onProblem(problem: Problem, message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread serializes every socket operation and every write of connection, so commands
     * run in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var appContext: Context

    /** Connection attempts are tagged so a slow handshake cannot revive a dead session. */
    private var generation = 0
    private var connection: PcRemote.Connection? = null
    private var reconnectAttempt = 0
    private var statusPending = false

    private val listeners = mutableListOf<Listener>()

    var phase: Phase = Phase.IDLE
        private set
    var device: PcDevice? = null
        private set
    var state: PcState = PcState.EMPTY
        private set

    val isActive: Boolean get() = phase == Phase.CONNECTED || phase == Phase.RECONNECTING

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun addListener(listener: Listener) {
        listeners += listener
        // Only the first subscriber triggers this, to leave the 4 s background rate without
        // waiting it out.
        if (listeners.size == 1 && phase == Phase.CONNECTED) {
            main.removeCallbacks(poll)
            main.post(poll) // poll immediately on first subscriber instead of waiting
        }
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * Iterates a copy so a listener may remove itself inside the callback.
     */
    private fun notifyUpdate() = listeners.toList().forEach { it.onUpdate() }

    private fun notifyProblem(problem: Problem, detail: String) =
        listeners.toList().forEach { it.onProblem(problem, detail) }

    // ---- Connection lifecycle ------------------------------------------------

    /** Connect (or pair with a fresh [code]). Replaces any running session. */
    fun connect(context: Context, target: PcDevice, token: String?, code: String?) {
        appContext = context.applicationContext
        val gen = ++generation
        main.removeCallbacks(poll)
        phase = Phase.CONNECTING
        device = target
        state = PcState.EMPTY
        reconnectAttempt = 0
        notifyUpdate()
        // The service runs for the whole session; reset() stops it.
        ContextCompat.startForegroundService(
            appContext,
            Intent(appContext, PcRemoteService::class.java),
        )

        onWorker {
            // Any previous socket is closed on the worker before the new one opens.
            closeConnection()
            try {
                val conn = PcRemote.Connection.open(target)
                val result = try {
                    if (code != null) {
                        conn.request("pair") {
                            put("code", code)
                            // Build.MODEL can be null on some devices.
                            put("device", Build.MODEL ?: "Android")
                        }
                    } else {
                        conn.request("hello") { put("token", token ?: "") }
                    }
                } catch (e: IOException) {
                    // A transport failure during the handshake closes the socket before
                    // rethrowing.
                    conn.close()
                    throw e
                }
                // Assigned before the generation check; finishConnect() closes this socket if the
                // attempt turns out stale.
                connection = conn
                main.post { finishConnect(gen, target, result, code, conn) }
            } catch (e: PcRemote.RemoteException) {
                main.post {
                    if (gen != generation) return@post
                    if (code == null) {
                        // Stored token no longer valid: ask the user to pair again.
                        prefs(appContext).edit().remove(KEY_TOKEN_FOR + target.name).apply()
                        reset()
                        notifyUpdate()
                        notifyProblem(Problem.PAIRING_REQUIRED, e.message.orEmpty())
                    } else {
                        // Pairing was rejected.
                        reset()
                        notifyUpdate()
                        notifyProblem(Problem.FAILED, e.message ?: "Fehler")
                    }
                }
            } catch (e: IOException) {
                Diagnostics.line("pc: Verbinden fehlgeschlagen: $e")
                main.post {
                    if (gen != generation) return@post
                    reset()
                    notifyUpdate()
                    notifyProblem(Problem.FAILED, e.message ?: e.javaClass.simpleName)
                }
            }
        }
    }

    private fun finishConnect(
        gen: Int,
        target: PcDevice,
        hello: JSONObject,
        code: String?,
        conn: PcRemote.Connection,
    ) {
        if (gen != generation) {
            // Closed on the worker so socket I/O stays on that one thread.
            onWorker { conn.close() } // a disconnect() or newer attempt won
            return
        }
        onConnected(target, hello, paired = code != null)
    }

    private fun onConnected(target: PcDevice, hello: JSONObject, paired: Boolean) {
        // Falls back to the known name when the reply has none or a blank one.
        val name = hello.optString("name").ifBlank { target.name }
        // Only a pairing reply carries a new token; otherwise the stored one is kept.
        val token = if (paired) hello.optString("token")
        else prefs(appContext).getString(KEY_TOKEN_FOR + target.name, null)
        prefs(appContext).edit().apply {
            if (!token.isNullOrEmpty()) {
                putString(KEY_TOKEN_FOR + target.name, token)
                // Stored under the reported name as well, because device takes that name and
                // reconnect() looks the token up by it.
                putString(KEY_TOKEN_FOR + name, token)
            }
            // Keyed by host so the display name survives a later rename of the entry.
            putString(KEY_NAME_FOR + target.host, name)
            putString(KEY_LAST_HOST, target.host)
            apply()
        }
        device = target.copy(name = name)
        phase = Phase.CONNECTED
        notifyUpdate()
        main.removeCallbacks(poll)
        main.post(poll)
    }

    /** User-initiated teardown: stop service and socket. */
    fun disconnect() {
        reset()
        notifyUpdate()
    }

    private fun reset() {
        generation++ // bump first so pending callbacks of older attempts are ignored
        main.removeCallbacks(poll)
        main.removeCallbacks(reconnectRunnable)
        phase = Phase.IDLE
        device = null
        state = PcState.EMPTY
        statusPending = false
        onWorker { closeConnection() }
        // disconnect() may run before any connect(), when appContext is not yet set.
        if (::appContext.isInitialized) {
            appContext.stopService(Intent(appContext, PcRemoteService::class.java))
        }
    }

    // ---- Self-healing reconnect ----------------------------------------------

    /** The socket died while we thought we were connected. */
    private fun onConnectionLost() {
        // Poll and command failures can both report the same drop; only the first starts a
        // reconnect cycle.
        if (phase != Phase.CONNECTED) return
        phase = Phase.RECONNECTING
        reconnectAttempt = 0
        main.removeCallbacks(poll)
        notifyUpdate()
        scheduleReconnect()
    }

    private val reconnectRunnable = Runnable { reconnect() }

    private fun scheduleReconnect() {
        // Delay grows linearly with attempts already made: 2 s before the first try, then 4, 6, 8
        // and 10 s, so five tries span about 30 s before LOST.
        val delay = 2_000L * (reconnectAttempt + 1)
        main.postDelayed(reconnectRunnable, delay)
    }

    private fun reconnect() {
        val target = device ?: return
        if (phase != Phase.RECONNECTING) return
        val token = prefs(appContext).getString(KEY_TOKEN_FOR + target.name, null)
        val gen = generation
        reconnectAttempt++

        onWorker {
            closeConnection()
            try {
                val conn = PcRemote.Connection.open(target)
                try {
                    conn.request("hello") { put("token", token ?: "") }
                } catch (e: IOException) {
                    conn.close()
                    throw e
                }
                connection = conn
                main.post {
                    // A reset or newer connect in the meantime makes this success stale; the fresh
                    // socket stays for the next closeConnection().
                    if (gen != generation || phase != Phase.RECONNECTING) return@post
                    phase = Phase.CONNECTED
                    notifyUpdate()
                    main.removeCallbacks(poll)
                    main.post(poll)
                }
            } catch (e: PcRemote.RemoteException) {
                // Rejected by the PC: give up without retrying.
                main.post {
                    if (gen != generation || phase != Phase.RECONNECTING) return@post
                    // Read before reset() clears device.
                    val name = device?.name ?: ""
                    reset()
                    // reset() does not notify by itself.
                    notifyUpdate()
                    notifyProblem(Problem.LOST, name)
                }
            } catch (e: IOException) {
                main.post {
                    if (gen != generation || phase != Phase.RECONNECTING) return@post
                    // reconnectAttempt was already counted for this try in reconnect().
                    if (reconnectAttempt < RECONNECT_ATTEMPTS) {
                        scheduleReconnect()
                    } else {
                        val name = device?.name ?: ""
                        reset()
                        notifyUpdate()
                        notifyProblem(Problem.LOST, name)
                    }
                }
            }
        }
    }

    // ---- Polling & commands --------------------------------------------------

    private val poll = object : Runnable {
        override fun run() {
            // The loop ends itself once the phase leaves CONNECTED; a new connection posts it
            // again.
            if (phase != Phase.CONNECTED) return
            requestStatus()
            main.postDelayed(
                this,
                if (listeners.isEmpty()) POLL_BACKGROUND_MS else POLL_VISIBLE_MS,
            )
        }
    }

    private fun requestStatus() {
        // At most one status request is queued at a time; every path below clears the flag on the
        // main thread.
        if (statusPending) return
        statusPending = true
        val gen = generation
        onWorker {
            try {
                val conn = connection
                if (conn == null) {
                    // The flag is main-thread state, so it is cleared through the handler.
                    main.post { statusPending = false }
                    return@onWorker
                }
                val st = PcRemote.parseState(conn.request("status"))
                main.post {
                    statusPending = false
                    // Flag is cleared even for a stale reply, otherwise polling would stay blocked
                    // after a reconnect.
                    if (gen != generation || phase != Phase.CONNECTED) return@post
                    if (st != null) {
                        state = st
                        notifyUpdate()
                    }
                }
            } catch (e: IOException) {
                closeConnection()
                main.post {
                    statusPending = false
                    if (gen == generation) onConnectionLost()
                }
            }
        }
    }

    /** Fire-and-forget command that also refreshes the status afterwards. */
    fun send(command: String, target: String = "auto", value: Double? = null) {
        request(command, {
            put("target", target)
            // value is left out entirely when null.
            if (value != null) put("value", value)
        }) { requestStatus() }
    }

    /**
     * Request-response command. Runs off the main thread; [done] is invoked on
     * the main thread with the response on success or the error on failure.
     * A transport error triggers the self-healing reconnect.
     */
    fun request(
        command: String,
        fill: JSONObject.() -> Unit = {},
        done: (Result<JSONObject>) -> Unit = {},
    ) {
        val gen = generation
        onWorker {
            val conn = connection
            if (conn == null) {
                // Fails at once without a socket; done is still called on the main thread.
                main.post { done(Result.failure(IOException("Nicht verbunden"))) }
                return@onWorker
            }
            try {
                val reply = conn.request(command, fill)
                main.post { done(Result.success(reply)) }
            } catch (e: PcRemote.RemoteException) {
                // The command itself failed: connection is still fine.
                main.post { done(Result.failure(e)) }
            } catch (e: IOException) {
                Diagnostics.line("pc: Verbindung verloren: $e")
                // Closed here so the next status or command sees no connection instead of a dead
                // socket.
                closeConnection()
                main.post {
                    // done still receives the failure even when the session has since been
                    // replaced.
                    if (gen == generation) onConnectionLost()
                    done(Result.failure(e))
                }
            }
        }
    }

    private fun onWorker(block: () -> Unit) {
        try {
            worker.execute(block)
        } catch (_: RejectedExecutionException) {
            // Drop tasks the executor refuses.
        }
    }

    /** Worker-thread only. */
    private fun closeConnection() {
        connection?.close()
        connection = null
    }
}

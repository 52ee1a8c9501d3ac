package de.melvelio.playtube

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Fehler-Feed: Die App protokolliert eigene Meldungen und abgefangene
 * Abstürze in eine App-interne Datei. Bei aktivierter Freigabe gehen neue,
 * bereinigte Zeilen höchstens alle [INTERVAL_MS] automatisch raus; ein
 * manueller Bericht kann jederzeit gesendet werden.
 */
object Diagnostics {
    private const val PREFS = "playtube"
    private const val KEY_ENABLED = "diag_enabled"
    private const val KEY_INSTALL_ID = "diag_install_id"
    private const val KEY_LAST_SENT = "diag_last_sent"
    private const val KEY_LAST_TRY = "diag_last_try"
    private const val KEY_NOTICE = "diag_notice_shown"

    /**
     * 256 * 1024 = 262,144.
     */
    private const val MAX_LOG_BYTES = 256 * 1024
    /**
     * 6 h = 21,600,000 ms.
     */
    private const val INTERVAL_MS = 6L * 60 * 60 * 1000
    private const val TIMEOUT_MS = 10_000

    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /** Beim App-Start: installiert den Absturz-Haken (und merkt sich den vorigen). */
    fun init(context: Context) {
        // Repeated calls do nothing, so the crash handler is never chained twice.
        if (appContext != null) return
        appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            line("Absturz in ${thread.name}: ${error.stackTraceToString().take(3_000)}")
            // The previous handler still runs, so the platform's normal crash handling is kept.
            previous?.uncaughtException(thread, error)
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Freigabe für das automatische Senden - standardmäßig EIN. */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun needsNotice(context: Context): Boolean = !prefs(context).getBoolean(KEY_NOTICE, false)

    fun noticeShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_NOTICE, true).apply()
    }

    /** Zufällige Installations-ID (für Doppelmeldungen), lokal erzeugt. */
    fun installId(context: Context): String {
        val prefs = prefs(context)
        prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        // The 12 random bytes become 24 hex characters.
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        val id = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        return id
    }

    private fun logFile(context: Context): File = File(context.filesDir, "diag.log")

    /** Eine Zeile anhängen; die Datei hält sich selbst unter [MAX_LOG_BYTES]. */
    @Synchronized
    fun line(text: String) {
        // Lines logged before init() are dropped.
        val context = appContext ?: return
        // File errors are swallowed, so logging never throws into the caller, including the crash
        // handler.
        runCatching {
            val file = logFile(context)
            if (file.length() > MAX_LOG_BYTES) {
                // This keeps the newest half, counted in characters, then drops the first line
                // because it may be cut off. If there is no newline, indexOf gives -1 and the
                // whole kept part stays.
                val kept = file.readText().takeLast(MAX_LOG_BYTES / 2)
                file.writeText(kept.substring(kept.indexOf('\n') + 1))
            }
            // Newlines become spaces, so each entry stays on one "[seconds] text" line for
            // collect().
            file.appendText("[${System.currentTimeMillis() / 1000}] ${text.replace('\n', ' ')}\n")
        }
    }

    /** Nur senden, wenn ein neuer Versuch fällig ist (alle 6h). */
    fun sendIfDue(context: Context) {
        val prefs = prefs(context)
        if (!isEnabled(context)) return
        val now = System.currentTimeMillis()
        // A missing value reads as 0, so the first call is always due.
        if (now - prefs.getLong(KEY_LAST_TRY, 0) < INTERVAL_MS) return
        send(context, manual = false) { /* automatisch → still erledigen */ }
    }

    /**
     * Sendet neue, bereinigte Zeilen an den Diag-Endpunkt.
     * [manual] = Druck auf den Button: dann geht der Bericht auch ohne neue
     * Zeilen raus.
     * Ergebnis: null = nichts gesendet, true = angenommen, false = fehlgeschlagen.
     */
    fun send(context: Context, manual: Boolean, done: (Boolean?) -> Unit) {
        val app = context.applicationContext
        Thread {
            val prefs = prefs(app)
            // An unreadable log counts as empty, so nothing new is found.
            val text = runCatching { logFile(app).readText() }.getOrDefault("")
            val collected = DiagReport.collect(text, prefs.getLong(KEY_LAST_SENT, 0))
            // Automatisch nur mit neuen Zeilen senden, manuell auch ohne
            if (collected.lines.isEmpty() && !manual) {
                // done always runs on the main thread.
                main.post { done(null) }
                return@Thread
            }
            // The try time is only set when something is actually sent. An automatic call with no
            // new lines does not delay the next check, but a failed send waits the full interval.
            prefs.edit().putLong(KEY_LAST_TRY, System.currentTimeMillis()).apply()
            val payload = DiagReport.build(
                installId = installId(app),
                version = BuildConfig.VERSION_NAME,
                androidVersion = Build.VERSION.RELEASE ?: "?",
                device = "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
                lines = collected.lines,
                note = DiagReport.note(manual, collected.lines.isEmpty()),
            ).toString()
            val ok = post("https://sync.example/api/diag", payload)
            // The mark only moves on success, so after a failure the same lines are collected
            // again.
            if (ok) prefs.edit().putLong(KEY_LAST_SENT, collected.latest).apply()
            main.post { done(ok) }
        }.start()
    }

    private fun post(url: String, json: String): Boolean = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "Playtube-Android/${BuildConfig.VERSION_NAME}")
        try {
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            // Only status 200 counts as accepted.
            connection.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        // Every failure, including timeouts, is reported as false.
        false
    }
}

package de.melvelio.playtube

import org.json.JSONArray
import org.json.JSONObject

/**
 * Baut den Fehlerbericht für den Diag-Endpunkt.
 *
 * Jede Protokollzeile wird vorher bereinigt: Cookies, Tokens und Schlüssel,
 * E-Mail-Adressen, URL-Parameter, Titel und Suchbegriffe in JSON sowie
 * Video-IDs und lange Kennungen werden durch Platzhalter ersetzt.
 */
object DiagReport {
    /**
     * Older lines are dropped rather than newer ones; collect() keeps the last 300 entries.
     */
    const val MAX_LINES = 300
    /**
     * Applied after sanitizing, so cutting a line can never leave part of an unredacted value
     * behind.
     */
    const val MAX_LINE_CHARS = 480

    /**
     * Gängige YouTube-Video-IDs erkennen, ohne normale CamelCase-Wörter
     * zu verlieren.
     */
    fun looksLikeVideoId(word: String): Boolean {
        // For example, "aB3dE5gH7jK" becomes [video], "HelloWorlds" matches CAMEL and is kept, and
        // "Application" has only one capital and is kept.
        if (word.length != 11) return false
        if (!word.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }) return false
        val hasLetter = word.any { it.isLetter() }
        // Any digit, '_' or '-' decides the case at once. The word then counts as an ID if it has
        // at least one letter, so "12345678901" is kept.
        if (word.any { it.isDigit() || it == '_' || it == '-' }) return hasLetter
        val upper = word.count { it in 'A'..'Z' }
        // Words in all capitals or all lower case, or with a single capital, stay readable.
        if (upper < 2 || !word.any { it in 'a'..'z' }) return false
        return !CAMEL.matches(word)
    }

    /** Lange Schlüssel können ohne Schlüsselname ebenfalls sensibel sein. */
    private fun looksLikeSecret(word: String): Boolean =
        word.length >= 20 && word.any { it.isDigit() } && word.any { it.isLetter() }

    /**
     * Matches only whole words made of capitalised parts, such as "HelloWorlds". A trailing lone
     * capital, as in "HelloWorldX", does not match.
     */
    private val CAMEL = Regex("^([A-Z][a-z]+)+$")

    // Steuer- und Richtungszeichen, die Meldungen in Logs ausblenden könnten
    private val CONTROL = Regex("[\\u0000-\\u0008\\u000b-\\u001f\\u007f\\u202a-\\u202e\\u2066-\\u2069]")

    // Alles, was nach Cookie/Credential aussieht: der Rest der Zeile ab dem
    // Schlüsselwort fliegt raus
    private val COOKIE = Regex("(?i)\\b(cookie|set-cookie|authorization)\\b.*")
    private val BEARER = Regex("(?i)\\bbearer\\s+\\S+")
    private val SECRET = Regex("(?i)\\b(\\w*token|\\w*key|secret|password|passwort|sapisid)(\\s*[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"'&,;]+")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    // Nur die Adresse des Ziels bleibt, die Daten dahinter haben dort nichts verloren
    private val URL_QUERY = Regex("(?i)(https?://[^\\s?#\"']+)[?#][^\\s\"']*")
    // Einzelne Wörter werden auf Video-IDs und lange Kennungen geprüft
    private val WORD = Regex("[A-Za-z0-9_-]+")

    /**
     * JSON-Felder mit Titeln, Interpreten oder Suchbegriffen verlieren ihren
     * Wert vollständig; nur der Feldname und ein Platzhalter bleiben.
     */
    private val JSON_PRIVATE = Regex("""(?i)("(?:title|artist|author|album|name|query|q|search)"\s*:\s*)"(?:[^"\\]|\\.)*"""")

    fun sanitize(line: String): String {
        // The order matters. Control characters go first so they can't split a keyword. COOKIE
        // drops the rest of the line before anything else runs. Query strings go before the word
        // pass so their values are removed as a whole.
        val s = line
            .replace(CONTROL, " ")
            .replace(COOKIE) { "${it.groupValues[1].lowercase()} [entfernt]" }
            .replace(BEARER, "Bearer [entfernt]")
            .replace(SECRET) { "${it.groupValues[1]}${it.groupValues[2]}[entfernt]" }
            .replace(EMAIL, "[e-mail]")
            .replace(URL_QUERY) { "${it.groupValues[1]}?[…]" }
            .replace(JSON_PRIVATE) { "${it.groupValues[1]}\"[entfernt]\"" }
            .replace(WORD) {
                // This is a single pass, so a placeholder such as "[video]" is never checked
                // again. An 11-character ID can't also be a 20-character secret.
                when {
                    looksLikeVideoId(it.value) -> "[video]"
                    looksLikeSecret(it.value) -> "[id]"
                    else -> it.value
                }
            }
            .trim()
        // The whole line is trimmed before the length cap is applied.
        return s.take(MAX_LINE_CHARS)
    }

    /** Aus dem Protokoll-Inhalt: alle Zeilen über dem Stand, schon bereinigt. */
    data class Collected(val lines: List<String>, val latest: Long)

    fun collect(logText: String, since: Long): Collected {
        val out = ArrayList<String>()
        /**
         * Starts at since, so with no new lines the caller gets back the same mark.
         */
        var latest = since
        for (raw in logText.lineSequence()) {
            // Format: "[epochSekunden] text"
            if (!raw.startsWith("[")) continue
            // Lines without "] " are skipped, including any stray text lines in the file.
            val close = raw.indexOf("] ")
            if (close < 0) continue
            val ts = raw.substring(1, close).toLongOrNull() ?: continue
            // Timestamps are in seconds. A line logged in the same second as the last sent mark is
            // treated as already sent.
            if (ts <= since) continue
            latest = maxOf(latest, ts)
            // The "[ts] " prefix is rebuilt here, so only the message text is sanitized.
            out += "[$ts] ${sanitize(raw.substring(close + 2))}"
        }
        // Maximal die neuesten Zeilen mitschicken
        return Collected(out.takeLast(MAX_LINES), latest)
    }

    /**
     * Eine Zeile zählt als Fehler, wenn sie "error", "exception", "Fehler",
     * "failed", "fehlgeschlagen" oder "Absturz" enthält - Groß-/Kleinschreibung
     * egal.
     */
    fun isError(line: String): Boolean {
        // This is a plain substring match, so "errors" and "Fehlerbericht" also count.
        val lower = line.lowercase()
        return sequenceOf("absturz", "exception", "error", "fehler", "fehlgeschlagen", "failed")
            .any { lower.contains(it) }
    }

    /** Hinweis neben dem Bericht: "manuell gesendet" / "(keine neuen Einträge)". */
    fun note(manual: Boolean, noNewLines: Boolean): String = when {
        // Automatic sends always get an empty note.
        manual && noNewLines -> "manuell gesendet (keine neuen Einträge)"
        manual -> "manuell gesendet"
        else -> ""
    }

    /**
     * Erzeugt die Sendedaten:
     * {app, version, platform("android-<Version>"), os(Gerätetext),
     *  installId, lines(Array), errors(Array), note, includesTitles:false}.
     * errors = Teilmenge von lines, für die Erkennung per isError().
     */
    fun build(
        installId: String,
        version: String,
        androidVersion: String,
        device: String,
        lines: List<String>,
        note: String = "",
    ): JSONObject = JSONObject()
        .put("app", "android")
        .put("version", version)
        .put("platform", "android-$androidVersion")
        .put("os", device)
        .put("installId", installId)
        .put("lines", JSONArray(lines))
        .put("errors", JSONArray(lines.filter(::isError)))
        .put("note", note)
        .put("includesTitles", false)
}

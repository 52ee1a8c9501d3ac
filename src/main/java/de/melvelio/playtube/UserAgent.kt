package de.melvelio.playtube

/**
 * Turns the WebView's user agent into a Chrome-like one by removing the "; wv" marker
 * and the "Version/x.y" token, leaving the rest untouched.
 */
object UserAgent {
    /**
     * Each match also takes its trailing whitespace, so no double space is left.
     */
    private val VERSION_TOKEN = Regex("""Version/\d+(\.\d+)*\s""")

    fun chromeLike(webViewUserAgent: String): String =
        VERSION_TOKEN.replace(webViewUserAgent.replace("; wv", ""), "")
}

package de.melvelio.playtube

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * Checks the release server for a newer Android release.
 *
 * Only tags carrying "-android" are considered; other tags are ignored.
 */
object UpdateChecker {
    private const val TAG_SUFFIX = "-android"
    private const val TIMEOUT_MS = 10_000
    private val VERSION = Regex("""(\d+)\.(\d+)\.(\d+)""")

    data class Release(val tag: String, val version: List<Int>, val url: String)

    /** Reads "2026.07.4-android" as [2026, 7, 4]. */
    fun parseVersion(text: String): List<Int> =
        VERSION.find(text)?.groupValues?.drop(1)?.map { it.toInt() } ?: emptyList()

    fun isNewer(remote: List<Int>, local: List<Int>): Boolean {
        for (i in 0 until maxOf(remote.size, local.size)) {
            val a = remote.getOrElse(i) { 0 }
            val b = local.getOrElse(i) { 0 }
            // The first differing part decides. Missing parts count as 0, so [1, 2] equals [1, 2,
            // 0], and equal versions are not newer.
            if (a != b) return a > b
        }
        return false
    }

    /**
     * Picks the newest Android build from a releases response.
     * Skips drafts and anything not carrying the Android suffix.
     */
    fun pickLatest(releasesJson: String, server: String, slug: String): Release? {
        val list = try {
            JSONArray(releasesJson)
        } catch (_: Exception) {
            return null
        }
        var best: Release? = null
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val tag = item.optString("tag_name")
            if (item.optBoolean("draft") || !tag.endsWith(TAG_SUFFIX)) continue
            val version = parseVersion(tag)
            // Tags without three dot-separated numbers, such as "beta-android", are skipped.
            if (version.isEmpty()) continue
            // Falls back to the tag page when the response has no link.
            val url = item.optString("html_url").ifBlank { "$server/$slug/releases/tag/$tag" }
            // On equal versions the release listed earlier is kept, because the comparison is
            // strict.
            if (best == null || isNewer(version, best.version)) {
                best = Release(tag, version, url)
            }
        }
        return best
    }

    /** Returns the newest Android release, or null when nothing is found or the network fails. */
    fun fetchLatest(server: String, slug: String): Release? {
        return try {
            // Only the first 30 releases returned by the server are compared.
            val connection = URL("$server/api/v1/repos/$slug/releases?limit=30")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Playtube-Android-Updater")
            try {
                // Returning here still runs the finally block, so the connection is disconnected.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                pickLatest(body, server, slug)
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}

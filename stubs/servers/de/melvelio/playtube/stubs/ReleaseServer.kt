/*
 * Stand-in for the release server (BuildConfig.UPDATE_SERVER), which these machines can't reach:
 * answers GET /api/v1/repos/{slug}/releases?limit=N from the releases it holds, newest first.
 */
package de.melvelio.playtube.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServer : Dispatcher() {
    private val web = MockWebServer()
    private val releases = HashMap<String, MutableList<JSONObject>>()

    val url: String get() = web.url("/").toString().trimEnd('/')
    /** How many requests have come in. */
    val requestCount: Int get() = web.requestCount

    fun start(): ReleaseServer {
        web.dispatcher = this
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = web.shutdown()

    /** Publishes a release of [slug]; the newest is listed first. */
    @Synchronized
    fun publish(slug: String, tag: String, draft: Boolean = false) {
        releases.getOrPut(slug) { mutableListOf() }.add(0, JSONObject()
            .put("tag_name", tag).put("name", tag).put("draft", draft)
            .put("html_url", "$url/$slug/releases/tag/$tag"))
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val slug = Regex("/api/v1/repos/(.+)/releases").matchEntire(url.encodedPath)?.groupValues?.get(1)
        val list = releases[slug] ?: return MockResponse().setResponseCode(404)
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 30
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONArray(list.take(limit)).toString())
    }
}

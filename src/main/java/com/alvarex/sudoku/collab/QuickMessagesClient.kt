package com.alvarex.sudoku.collab

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader
import com.alvarex.sudoku.net.ApiException

/**
 * Loads the server-provided quick-chat message catalog (`GET /game/messages`) and keeps it in
 * memory. Fetch failures are only logged; the previously loaded catalog is kept.
 */
object QuickMessagesClient {
    private const val REQUEST_TIMEOUT_MS = 8_000

    /** Backend base URL. */
    var baseUrl: String = "http://localhost:5000"

    /** The loaded catalog; empty until [refresh] succeeds. */
    var messages: List<QuickMessage> = emptyList()
        private set

    /**
     * Cleared only in posted runnables on the GL thread, after a response, a failure or a cancel
     * alike.
     */
    private var inFlight = false

    /** The catalog entry with the given [id]; null when unknown. */
    fun find(id: String): QuickMessage? = messages.find { it.id == id }

    /**
     * Fetches the catalog off-thread and runs [onLoaded] on the GL thread once a non-empty catalog
     * arrives. If a fetch is already in flight the call is dropped.
     */
    fun refresh(onLoaded: () -> Unit = {}) {
        if (inFlight) return
        inFlight = true

        val request = HttpRequestBuilder().newRequest()
            .method(Net.HttpMethods.GET)
            .url("$baseUrl/game/messages")
            .timeout(REQUEST_TIMEOUT_MS)
            .build()

        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val parsed = runCatching {
                    val status = httpResponse.status.statusCode
                    // A non-200 status and a parse error both end as null here, and neither is
                    // logged.
                    if (status != 200) throw ApiException(status, "Quick messages request failed with status $status")
                    parse(httpResponse.resultAsString)
                }.getOrNull()
                // The listener runs off the GL thread, so state and the callback are applied here.
                Gdx.app.postRunnable {
                    inFlight = false
                    // An empty result counts as a failure: the old catalog stays and onLoaded is
                    // not called.
                    if (parsed != null && parsed.isNotEmpty()) {
                        messages = parsed
                        onLoaded()
                    }
                }
            }

            override fun failed(t: Throwable) {
                finishQuietly(t)
            }

            override fun cancelled() {
                finishQuietly(null)
            }
        })
    }

    private fun finishQuietly(t: Throwable?) {
        Gdx.app.postRunnable {
            inFlight = false
            Gdx.app.log("QuickMessagesClient", "Couldn't load quick messages: ${t?.message ?: "cancelled"}")
        }
    }

    private fun parse(json: String): List<QuickMessage> {
        val root = JsonReader().parse(json)
        // A body without a "messages" field yields no entries.
        val array = root.get("messages") ?: return emptyList()
        return array.mapNotNull { node ->
            val id = node.getString("id", null) ?: return@mapNotNull null
            val textNode = node.get("text") ?: return@mapNotNull null
            val texts = mutableMapOf<String, String>()
            var child = textNode.child
            while (child != null) {
                // Each string field name is taken as a language code. Other value types are
                // skipped.
                if (child.isString) texts[child.name] = child.asString()
                child = child.next
            }
            // Entries with no string text are dropped, so every kept message has at least one.
            if (texts.isEmpty()) null else QuickMessage(id, texts)
        }
    }
}

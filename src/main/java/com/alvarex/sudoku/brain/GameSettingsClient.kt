/*
 * Loads per-difficulty cup counts from the game settings endpoint and caches them for synchronous
 * lookup. refresh uses inFlight to block overlapping requests, sends a libGDX GET and parses the
 * body in the network callback. It then posts the result to the application thread, which swaps
 * the map and clears the flag. Failures, cancellations and empty results keep the previous map and
 * skip onLoaded.
 */
package com.alvarex.sudoku.brain

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader
import com.alvarex.sudoku.net.ApiException

/**
 * Fetches the [GET /game/settings] endpoint and exposes the per-
 * difficulty trophy-cup awards as a cached map. [cupsFor] reads the
 * cache synchronously and returns null until the fetch has landed.
 */
object GameSettingsClient {

    var baseUrl: String = "http://localhost:5000"

    private const val REQUEST_TIMEOUT_MS = 8000

    private var inFlight = false
    private var cupsByDifficulty: Map<String, Int> = emptyMap()

    fun cupsFor(difficulty: String): Int? = cupsByDifficulty[difficulty]

    fun isLoaded(): Boolean = cupsByDifficulty.isNotEmpty()

    fun refresh(onLoaded: () -> Unit = {}) {
        // A call made while a request is pending returns at once, so its onLoaded is never
        // invoked.
        if (inFlight) return
        inFlight = true
        val request = HttpRequestBuilder()
            .newRequest()
            .method(Net.HttpMethods.GET)
            .url("$baseUrl/game/settings")
            .timeout(REQUEST_TIMEOUT_MS)
            .build()
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                val parsed = runCatching {
                    val status = httpResponse.status.statusCode
                    if (status != 200) {
                        throw ApiException(status, "Game settings request failed with status $status")
                    }
                    parse(httpResponse.resultAsString)
                }.getOrNull()
                // Both fields are written only inside posted runnables, so they change on the
                // application thread rather than the network thread.
                Gdx.app.postRunnable {
                    inFlight = false
                    // A null or empty result leaves isLoaded false if nothing was cached before.
                    if (!parsed.isNullOrEmpty()) {
                        cupsByDifficulty = parsed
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

            private fun finishQuietly(t: Throwable?) {
                Gdx.app.postRunnable {
                    inFlight = false
                    Gdx.app.log("GameSettingsClient", "Couldn't load game settings: ${t?.message ?: "cancelled"}")
                }
            }
        })
    }

    private fun parse(json: String): Map<String, Int> {
        val root = JsonReader().parse(json)
        // A missing key yields an empty map, which refresh treats like a failure.
        val node = root.get("cups_by_difficulty") ?: return emptyMap()
        // Keys outside Difficulty.ALL are dropped, and labels missing from the node get no entry.
        return Difficulty.ALL.mapNotNull { label ->
            if (node.has(label)) label to node.getInt(label) else null
        }.toMap()
    }
}

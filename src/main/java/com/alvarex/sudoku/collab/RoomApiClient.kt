/*
 * Sends authenticated HTTP requests to the room endpoints (create a room, fetch the caller's
 * active room, leave it) and turns each JSON response into a model or a nullable value. Each
 * method builds a request with the shared base URL, bearer header and timeout, and hands it to
 * libGDX's asynchronous networking. The response listener decodes the body, while non-2xx statuses
 * become ApiException carrying a server-supplied detail when one can be read. Every outcome,
 * including transport failure and cancellation, is posted back through postRunnable, so callbacks
 * run on the main thread.
 */
package com.alvarex.sudoku.collab

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.Net.HttpMethods
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader
import com.alvarex.sudoku.brain.gridFromJson
import com.alvarex.sudoku.net.ApiException

/**
 * Thin wrapper over the Room Service's room endpoints. The caller passes a bearer token that is sent
 * with each request. Results are marshalled back onto the GDX main thread via
 * [com.badlogic.gdx.Application.postRunnable].
 */
object RoomApiClient {
    /**
     * Applied to every request built here, in milliseconds.
     */
    private const val REQUEST_TIMEOUT_MS = 15_000

    /**
     * Read each time a URL is built, so changing it affects only requests sent afterwards.
     */
    var baseUrl: String = "http://localhost:5000"

    fun createRoom(
        difficulty: String,
        mode: String,
        allowAutoNotes: Boolean,
        token: String,
        onResult: (RoomCreated) -> Unit,
        onError: (Throwable) -> Unit,
        customPuzzle: String? = null,
        allowSpectate: Boolean = false,
    ) {
        // The puzzle parameter is only sent when a custom puzzle is given.
        val puzzleQuery = if (customPuzzle != null) "&puzzle=$customPuzzle" else ""
        // Parameters are interpolated as given, e.g. difficulty "easy", mode "coop", auto notes on
        // and no puzzle yield
        // "/rooms?difficulty=easy&mode=coop&allow_auto_notes=true&allow_spectate=false".
        val request = HttpRequestBuilder()
            .newRequest()
            .method(HttpMethods.POST)
            .url("$baseUrl/rooms?difficulty=$difficulty&mode=$mode&allow_auto_notes=$allowAutoNotes&allow_spectate=$allowSpectate$puzzleQuery")
            .header("Authorization", "Bearer $token")
            .timeout(REQUEST_TIMEOUT_MS)
            .build()

        // The listener runs off the main thread. Each of its paths posts exactly one callback,
        // either onResult or onError.
        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                try {
                    val status = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    // A 404 whose body has no usable detail becomes ApiException(404, "Request
                    // failed with status 404").
                    if (status !in 200..299) {
                        val detail = extractErrorDetail(body) ?: "Request failed with status $status"
                        // Thrown inside the try so that the catch below routes it to onError like
                        // any parse error.
                        throw ApiException(status, detail)
                    }
                    val json = JsonReader().parse(body)
                    // A missing "code" or a grid that gridFromJson cannot read throws here and
                    // ends in onError instead of onResult.
                    val created = RoomCreated(
                        code = json.getString("code"),
                        grid = gridFromJson(json),
                    )
                    Gdx.app.postRunnable { onResult(created) }
                } catch (error: Throwable) {
                    Gdx.app.postRunnable { onError(error) }
                }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable { onError(t) }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onError(RuntimeException("Request cancelled")) }
            }
        })
    }

    fun activeRoom(
        token: String,
        onResult: (ActiveRoom?) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        val request = HttpRequestBuilder()
            .newRequest()
            .method(HttpMethods.GET)
            .url("$baseUrl/rooms/active")
            .header("Authorization", "Bearer $token")
            .timeout(REQUEST_TIMEOUT_MS)
            .build()

        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                try {
                    val status = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    if (status !in 200..299) {
                        val detail = extractErrorDetail(body) ?: "Request failed with status $status"
                        throw ApiException(status, detail)
                    }
                    // A missing "room" key and an explicit JSON null both mean no active room, so
                    // onResult receives null.
                    val roomJson = JsonReader().parse(body).get("room")
                    val room = if (roomJson == null || roomJson.isNull) null else ActiveRoom(
                        code = roomJson.getString("code"),
                        mode = roomJson.getString("mode"),
                        difficulty = roomJson.getString("difficulty"),
                        state = roomJson.getString("state"),
                        connected = roomJson.getBoolean("connected", true),
                        secondsRemaining = roomJson.get("seconds_remaining")?.takeIf { !it.isNull }?.asInt(),
                    )
                    Gdx.app.postRunnable { onResult(room) }
                } catch (error: Throwable) {
                    Gdx.app.postRunnable { onError(error) }
                }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable { onError(t) }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onError(RuntimeException("Request cancelled")) }
            }
        })
    }

    /** Asks the server to leave the caller's active room; reports the response's `left` value, or null. */
    fun leaveActiveRoom(
        token: String,
        onResult: (String?) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        val request = HttpRequestBuilder()
            .newRequest()
            .method(HttpMethods.POST)
            .url("$baseUrl/rooms/active/leave")
            .header("Authorization", "Bearer $token")
            .timeout(REQUEST_TIMEOUT_MS)
            .build()

        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                try {
                    val status = httpResponse.status.statusCode
                    val body = httpResponse.resultAsString
                    if (status !in 200..299) {
                        val detail = extractErrorDetail(body) ?: "Request failed with status $status"
                        throw ApiException(status, detail)
                    }
                    // A missing or null "left" reports null rather than failing.
                    val left = JsonReader().parse(body).get("left")
                        ?.takeIf { !it.isNull }
                        ?.asString()
                    Gdx.app.postRunnable { onResult(left) }
                } catch (error: Throwable) {
                    Gdx.app.postRunnable { onError(error) }
                }
            }

            override fun failed(t: Throwable) {
                Gdx.app.postRunnable { onError(t) }
            }

            override fun cancelled() {
                Gdx.app.postRunnable { onError(RuntimeException("Request cancelled")) }
            }
        })
    }

    /** Pulls a human-readable message out of an error body (`{"detail": ...}`), or null if absent. */
    private fun extractErrorDetail(json: String): String? = runCatching {
        // The early return leaves the whole function because runCatching's lambda is inlined. A
        // string detail is returned as is. Otherwise each element's "msg" is collected, e.g.
        // [{"msg":"a"},{"msg":"b"}] gives "a; b", and an empty result becomes null. Any parse
        // exception is swallowed into null, so callers fall back to the status message.
        val detail = JsonReader().parse(json).get("detail") ?: return null
        if (detail.isString) detail.asString()
        else detail.mapNotNull { it.getString("msg", null) }.joinToString("; ").ifEmpty { null }
    }.getOrNull()
}

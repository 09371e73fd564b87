/*
 * Sends JSON requests through libGDX's Gdx.net to the server at baseUrl and turns the replies into
 * auth tokens and user profiles. Each public call builds a body with jsonObject, or an inline
 * string, and hands request a parser. request suspends until the response listener resumes it: 2xx
 * bodies go through that parser, and any other status becomes an ApiException carrying the
 * server's detail message. baseUrl is shared mutable state that is read as each request is built.
 */
package com.alvarex.sudoku.auth

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.alvarex.sudoku.net.ApiException
import com.alvarex.sudoku.net.ServerContact
import kotlinx.coroutines.suspendCancellableCoroutine

/** Thin client for the Sudoku server's auth and profile endpoints. */
object AuthApiClient {
    /**
     * Default timeout in milliseconds for request; health checks pass a shorter one and token
     * refresh a longer one.
     */
    private const val TIMEOUT_MS = 60000
    private const val HEALTH_TIMEOUT_MS = 20000
    private const val REFRESH_TIMEOUT_MS = 90000

    /**
     * Read when each request is built, so changing it affects only requests started afterwards.
     */
    var baseUrl: String = "http://localhost:5000"

    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        avatarId: String,
        deviceId: String,
        device: String,
        platform: String,
    ): AuthResult = request("POST", "/auth/register", ::parseAuthResult, jsonObject(
        "email" to email,
        "password" to password,
        "display_name" to displayName,
        "avatar_id" to avatarId,
        "device_id" to deviceId,
        "device" to device,
        "platform" to platform,
    ))

    suspend fun login(
        email: String,
        password: String,
        deviceId: String,
        device: String,
        platform: String,
    ): AuthResult = request("POST", "/auth/login", ::parseAuthResult, jsonObject(
        "email" to email,
        "password" to password,
        "device_id" to deviceId,
        "device" to device,
        "platform" to platform,
    ))

    suspend fun refresh(
        refreshToken: String,
        deviceId: String,
        device: String,
        platform: String,
    ): AuthTokens = request("POST", "/auth/refresh", ::parseTokens, jsonObject(
        "refresh_token" to refreshToken,
        "device_id" to deviceId,
        "device" to device,
        "platform" to platform,
    ), timeoutMs = REFRESH_TIMEOUT_MS)

    suspend fun logout(refreshToken: String) {
        // The parser discards the body, so a 2xx reply simply completes; other statuses still
        // throw ApiException.
        request("POST", "/auth/logout", { }, jsonObject("refresh_token" to refreshToken))
    }

    /** Throws if the server is unreachable. */
    suspend fun checkHealth() {
        request("GET", "/health", { }, timeoutMs = HEALTH_TIMEOUT_MS)
    }

    /** Fetches the server-side profile (cups + best times) for the access token. */
    suspend fun fetchProfile(accessToken: String): UserProfile =
        request("GET", "/me", ::parseProfile, accessToken = accessToken)

    /** Reports the time of a solved board. */
    suspend fun recordBestTime(
        accessToken: String,
        mode: String,
        difficulty: String,
        autoNotes: Boolean,
        seconds: Int,
    ): UserProfile = request(
        "PUT", "/me/best-times", ::parseProfile,
        body = """{"mode":"${escape(mode)}","difficulty":"${escape(difficulty)}","auto_notes":$autoNotes,"seconds":$seconds}""",
        accessToken = accessToken,
    )

    /** Partially updates the server-side profile; only non-null fields are sent. */
    suspend fun updateProfile(
        accessToken: String,
        displayName: String? = null,
        avatarId: String? = null,
    ): UserProfile {
        // With both arguments null the list is empty, and jsonObject then yields "{}".
        val pairs = buildList {
            if (displayName != null) add("display_name" to displayName)
            if (avatarId != null) add("avatar_id" to avatarId)
        }
        return request(
            "POST", "/me", ::parseProfile,
            body = jsonObject(*pairs.toTypedArray()), accessToken = accessToken,
        )
    }

    /**
     * Wraps libGDX's callback API in a cancellable suspension; exactly one of the listener's three
     * callbacks resumes the continuation.
     */
    private suspend fun <T> request(
        method: String,
        path: String,
        parse: (String) -> T,
        body: String? = null,
        accessToken: String? = null,
        timeoutMs: Int = TIMEOUT_MS,
    ): T = suspendCancellableCoroutine { cont ->
        val builder = HttpRequestBuilder()
            .newRequest()
            .method(method)
            .url(baseUrl + path)
            .timeout(timeoutMs)
        // Content-Type is set only when a body exists, so GET calls carry neither header nor
        // content.
        if (body != null) builder.header("Content-Type", "application/json").content(body)
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        val httpRequest = builder.build()

        Gdx.net.sendHttpRequest(httpRequest, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                // runCatching turns parser exceptions and the ApiException below into a failed
                // Result, so the suspended caller receives them instead of the network callback
                // thread.
                cont.resumeWith(runCatching {
                    val status = httpResponse.status.statusCode
                    val text = httpResponse.resultAsString
                    // Any positive status means the server replied, so 4xx and 5xx answers also
                    // count as contact.
                    if (status > 0) ServerContact.markReached() // the server answered
                    if (status in 200..299) {
                        parse(text)
                    } else {
                        // With a non-JSON body and status 503, errorDetail returns null and the
                        // message becomes "Request failed with status 503".
                        throw ApiException(status, errorDetail(text) ?: "Request failed with status $status")
                    }
                })
            }

            override fun failed(t: Throwable) {
                // A null status separates transport failures from HTTP error replies.
                cont.resumeWith(Result.failure(ApiException(null, t.message ?: "Request failed")))
            }

            override fun cancelled() {
                cont.resumeWith(Result.failure(ApiException(null, "Request cancelled")))
            }
        })

        // Cancelling the coroutine also cancels the pending HTTP request.
        cont.invokeOnCancellation { Gdx.net.cancelHttpRequest(httpRequest) }
    }

    /**
     * Tokens are read from the top-level object and the profile from its nested "profile" object.
     */
    private fun parseAuthResult(json: String): AuthResult {
        val root = JsonReader().parse(json)
        return AuthResult(
            tokens = parseTokensValue(root),
            profile = parseProfileValue(root.get("profile")),
        )
    }

    private fun parseTokens(json: String): AuthTokens = parseTokensValue(JsonReader().parse(json))

    /**
     * libGDX's getString and getInt without defaults throw on missing keys, and request's
     * runCatching turns that into a failure.
     */
    private fun parseTokensValue(value: JsonValue) = AuthTokens(
        accessToken = value.getString("access_token"),
        refreshToken = value.getString("refresh_token"),
        expiresInSeconds = value.getInt("expires_in"),
    )

    private fun parseProfile(json: String): UserProfile = parseProfileValue(JsonReader().parse(json))

    /**
     * Only cups has a default, which is 0; the string fields must be present.
     */
    private fun parseProfileValue(value: JsonValue) = UserProfile(
        email = value.getString("email"),
        displayName = value.getString("display_name"),
        avatarId = value.getString("avatar_id"),
        cups = value.getInt("cups", 0),
        bestTimes = parseIntMap(value.get("best_times")),
    )

    /**
     * A missing or non-object best_times gives an empty map; {"classic":95} gives classic mapped
     * to 95.
     */
    private fun parseIntMap(value: JsonValue?): Map<String, Int> {
        if (value == null || !value.isObject) return emptyMap()
        val result = mutableMapOf<String, Int>()
        var child = value.child
        while (child != null) {
            result[child.name] = child.asInt()
            child = child.next
        }
        return result
    }

    /** Error envelope: {"detail": "..."} or {"detail": [{"msg": "..."}]}. */
    private fun errorDetail(json: String): String? = runCatching {
        // A body that is not JSON makes parse throw, and getOrNull then returns null so request
        // falls back to its status message.
        val detail = JsonReader().parse(json).get("detail") ?: return null
        when {
            // Otherwise the detail is treated as a list, and each item's msg is collected:
            // [{"msg":"a"},{"msg":"b"}] becomes "a; b", and an empty result becomes null.
            detail.isString -> detail.asString()
            else -> buildList { for (item in detail) item.getString("msg", null)?.let { add(it) } }
                .joinToString("; ").ifEmpty { null }
        }
    }.getOrNull()

    /**
     * Every value is written as a quoted string, and keys are inserted unescaped.
     */
    private fun jsonObject(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(prefix = "{", postfix = "}") { (key, value) ->
            "\"$key\":\"${escape(value)}\""
        }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and newlines are not
     * doubled again.
     */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
}

package com.alvarex.sudoku.auth

import com.badlogic.gdx.Gdx
import com.alvarex.sudoku.net.ApiException
import com.alvarex.sudoku.net.ServerContact
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val REFRESH_TOKEN_KEY = "refresh_token"
private const val DEVICE_ID_KEY = "device_id"

// Backend health-check retries
private const val HEALTH_MAX_ATTEMPTS = 5
/**
 * With a delay between each of 5 attempts, waiting totals 12 seconds.
 */
private const val HEALTH_RETRY_DELAY_MS = 3_000L

private const val SERVER_WARM_WINDOW_MS = 30_000L

/**
 * Holds the auth session for a game run: the user profile, the device identity and an on-demand
 * access token refreshed in memory from the stored refresh token only. Configure it once at
 * startup with the platform's secure persistence.
 */
object AuthService {

    private const val TAG = "AuthService"

    private lateinit var store: RefreshTokenStore

    /** Stable per-installation id, kept across logouts. */
    lateinit var deviceId: String
        private set

    var deviceLabel: String = "Unknown device"
        private set

    var platformLabel: String = "unknown"
        private set

    /** The authenticated user, or null when logged out. */
    var profile: UserProfile? = null
        private set

    private var refreshToken: String? = null

    /**
     * The access token stays only in memory, so a new process with a valid refresh token starts
     * here and refreshes on its first authenticated request.
     */
    private var accessToken: String? = null
    private var accessTokenExpiresAtMs: Long = 0

    /**
     * Bumped whenever the local session is dropped, so a refresh already in flight when the session
     * ends cannot write its rotated refresh token after logout has removed it.
     */
    private var sessionGeneration = 0

    /**
     * Keeps a burst of authenticated calls from refreshing in parallel: only one exchanges the
     * refresh token, the rest see a token that is already fresh.
     */
    private val refreshMutex = Mutex()

    /**
     * Depends on the refresh token, so a session restored by init counts as logged in before any
     * access token exists.
     */
    val isLoggedIn: Boolean
        get() = refreshToken != null

    /** Configure the platform secure store and restore last session's refresh token, if any. */
    fun init(store: RefreshTokenStore, device: String, platform: String) {
        this.store = store
        this.deviceLabel = device
        this.platformLabel = platform
        // Generated only when none is stored. clearLocal never removes this key, so the id
        // survives logout.
        deviceId = store.get(DEVICE_ID_KEY) ?: UUID.randomUUID().toString().also {
            store.put(DEVICE_ID_KEY, it)
        }
        refreshToken = store.get(REFRESH_TOKEN_KEY)
    }

    /** Store the tokens and profile from a fresh login. */
    fun applyLogin(tokens: AuthTokens, profile: UserProfile) {
        this.profile = profile
        applyTokens(tokens)
    }

    /** Replace the cached profile. */
    fun applyProfile(profile: UserProfile) {
        this.profile = profile
    }

    /** Update the cached cups total. */
    fun applyCups(total: Int) {
        // Leaves profile null when logged out.
        profile = profile?.copy(cups = total)
    }

    /**
     * An access token, refreshing in-memory when none is held or the held one has expired. Concurrent
     * callers share one refresh; the rotated refresh token is persisted.
     *
     * @throws NotAuthenticatedException when no session exists or the server rejects the refresh token.
     */
    suspend fun accessToken(): String {
        // Checked before taking the lock so a still-valid token is returned without waiting on a
        // refresh held by another caller.
        unexpiredToken()?.let { return it }
        refreshMutex.withLock {
            // Checked again under the lock because a caller that waited here may find that the
            // lock holder has already refreshed.
            unexpiredToken()?.let { return it }
            return refresh()
        }
    }

    /**
     * Runs an authenticated request with a fresh token, and on one 401 refreshes that token and
     * retries once — so a token revoked on the server still recovers without waiting for a local
     * expiry check. A second 401 surfaces as [NotAuthenticatedException].
     */
    suspend fun <T> authenticated(call: suspend (accessToken: String) -> T): T {
        val token = accessToken()
        try {
            return call(token)
        } catch (rejected: ApiException) {
            // Only a 401 leads to a retry. Any other failure reaches the caller unchanged.
            if (rejected.statusCode != 401) throw rejected
        }
        try {
            return call(replacementFor(token))
        } catch (stillRejected: ApiException) {
            // A second 401 right after a new token was obtained means the session itself is no
            // longer accepted.
            if (stillRejected.statusCode == 401) throw NotAuthenticatedException()
            throw stillRejected
        }
    }

    /**
     * A token different from the [rejected] one: the held token when another caller already refreshed
     * past it, otherwise a fresh one from one shared refresh — concurrent 401 retries never race the
     * rotated refresh token against each other.
     */
    suspend fun replacementFor(rejected: String): String = refreshMutex.withLock {
        // The held token is dropped only if it is the one that was rejected. If another caller has
        // already replaced it, that newer token is returned without a second refresh.
        if (accessToken == rejected) invalidateAccessToken()
        unexpiredToken() ?: refresh()
    }

    /** Ends the session locally and revokes the refresh token on the server (best-effort). */
    suspend fun logout() {
        val token = refreshToken
        // The session is cleared before the server call, so it ends locally even if revocation
        // fails or hangs. The token was read first because clearing nulls it.
        clearLocal()
        if (token == null) return
        try {
            AuthApiClient.logout(token)
        } catch (ignored: Throwable) {
            // The local session is already gone.
            Gdx.app.log(TAG, "Logout not confirmed by the server", ignored)
        }
    }

    /** Exchange the stored refresh token for a fresh access token; called with [refreshMutex] held. */
    private suspend fun refresh(): String {
        val token = refreshToken ?: throw NotAuthenticatedException()
        // Captured before any suspension so a logout during the wake-up wait or the refresh call
        // can be detected afterwards.
        val generation = sessionGeneration

        // Unless the server answered recently, wait for it to wake up first, so a refresh that only
        // timed out does not read as "log in again".
        if (!ServerContact.wasReachedWithin(SERVER_WARM_WINDOW_MS)) {
            awaitServerAwake()
        }

        val tokens = try {
            AuthApiClient.refresh(token, deviceId, deviceLabel, platformLabel)
        } catch (rejected: ApiException) {
            if (rejected.statusCode != 401) {
                // No verdict — the server did not judge the token. Keep the session; the caller
                // stores nothing and the next attempt may succeed.
                Gdx.app.log(TAG, "Refresh got no verdict; keeping the session", rejected)
                // The refresh token stays in memory and in the store, so the user remains logged
                // in.
                throw ServerUnreachableException(rejected)
            }
            // An explicit refusal is final: clear the dead session.
            clearLocal()
            throw NotAuthenticatedException()
        }

        // A logout that ran while the refresh was in flight already ended the session; the rotation
        // must not be written back.
        if (generation != sessionGeneration) throw NotAuthenticatedException()
        applyTokens(tokens)
        return tokens.accessToken
    }

    /**
     * Polls the server's health endpoint up to [HEALTH_MAX_ATTEMPTS] times, [HEALTH_RETRY_DELAY_MS]
     * apart. Returns silently once the server answers, or throws [ServerUnreachableException] once
     * every attempt has failed.
     */
    private suspend fun awaitServerAwake() {
        var lastFailure: ApiException? = null
        repeat(HEALTH_MAX_ATTEMPTS) { attempt ->
            try {
                AuthApiClient.checkHealth()
                // Returns from awaitServerAwake, not just from this attempt, because repeat is
                // inline.
                return
            } catch (failure: ApiException) {
                lastFailure = failure
            }
            // No pause after the last attempt.
            if (attempt < HEALTH_MAX_ATTEMPTS - 1) delay(HEALTH_RETRY_DELAY_MS)
        }
        Gdx.app.log(TAG, "Server unreachable; keeping the session", lastFailure)
        throw ServerUnreachableException(lastFailure)
    }

    /** The held access token when it is still usable, otherwise null. */
    private fun unexpiredToken(): String? =
        accessToken?.takeIf { System.currentTimeMillis() < accessTokenExpiresAtMs }

    private fun invalidateAccessToken() {
        accessToken = null
        // An expiry of zero makes unexpiredToken return null even if a token were set again
        // without updating the expiry.
        accessTokenExpiresAtMs = 0L
    }

    private fun applyTokens(tokens: AuthTokens) {
        accessToken = tokens.accessToken
        // A Long literal keeps the product in Long arithmetic. For example, expiresInSeconds =
        // 3600 gives an expiry 3,600,000 ms from now.
        accessTokenExpiresAtMs = System.currentTimeMillis() + tokens.expiresInSeconds * 1000L
        refreshToken = tokens.refreshToken
        // Persisted so the rotated refresh token is the one restored by init on the next launch.
        store.put(REFRESH_TOKEN_KEY, tokens.refreshToken)
    }

    private fun clearLocal() {
        sessionGeneration++
        invalidateAccessToken()
        refreshToken = null
        profile = null
        store.remove(REFRESH_TOKEN_KEY)
    }
}

package com.alvarex.sudoku.collab

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.Timer
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.brain.readGrid
import com.alvarex.sudoku.brain.readOptionalGrid
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/** Live connection to one collab room. Callbacks fire on GDX's main thread. */
class RoomSocket(private val baseUrl: String, private val code: String) {
    var onSynced: ((RoomSync) -> Unit)? = null
    var onStarted: (() -> Unit)? = null
    var onMove: ((row: Int, col: Int, digit: Int, correct: Boolean, by: RoomMember) -> Unit)? = null
    var onProgress: ((progress: Int, cells: String?, cell: Pair<Int, Int>?, by: RoomMember) -> Unit)? = null
    var onFinished: ((result: String, winnerId: String?, seconds: Int, scores: List<RoomMember>) -> Unit)? = null
    var onPlayerJoined: ((RoomMember) -> Unit)? = null
    var onPlayerLeft: ((userId: String) -> Unit)? = null
    var onSelect: ((row: Int, col: Int, by: RoomMember) -> Unit)? = null
    var onPress: ((digit: Int, armed: Boolean, by: RoomMember) -> Unit)? = null
    var onChat: ((messageId: String, by: RoomMember) -> Unit)? = null
    /** Another device took this seat. Delivered instead of the generic disconnect
     *  callback. */
    var onTakenOver: (() -> Unit)? = null
    /** The server closed this seat with "left". Any reconnect stops; falls back to
     *  [onTakenOver] when unset. */
    var onRemoved: (() -> Unit)? = null
    /** The server reports this seat as already connected; any reconnect is cancelled. */
    var onAlreadyConnected: (() -> Unit)? = null
    /** The connection dropped while no reconnect window was open. */
    var onDisconnected: (() -> Unit)? = null
    /** A player went idle; [by] is their member state when the server includes it. */
    var onPlayerIdle: ((userId: String, by: RoomMember?) -> Unit)? = null
    /** The server rejected the token: the handler gets a callback to restart with a fresh one. */
    var onAuthExpired: ((restart: (String) -> Unit) -> Unit)? = null
    var onErrorMessage: ((String) -> Unit)? = null

    private var authRetried = false
    private var takeover = false
    private var closedByUs = false
    /** The failure handler passed to [reconnect], held while a reconnect window is
     *  open and cleared by any outcome that ends it: the connection coming back,
     *  an eviction, or expiry. Its presence means a reconnect is in progress. */
    private var onReconnectFailed: (() -> Unit)? = null
    private var reconnectAttempt = 0
    /** The reconnect window's hard end, in wall-clock millis. */
    private var reconnectDeadline = 0L

    private val sessionId = AuthService.deviceId

    private var client: WebSocketClient? = null

    /** Builds the room's WebSocket client and makes it the current one. */
    private fun newClient(token: String): WebSocketClient {
        val wsBaseUrl = Regex("^http").replaceFirst(baseUrl, "ws")
        // The takeover flag is included only until a connect opens, since onOpen clears it.
        val query = "token=$token&session=$sessionId${if (takeover) "&takeover=1" else ""}"
        val created = object : WebSocketClient(URI("$wsBaseUrl/rooms/$code/ws?$query")) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                Gdx.app.postRunnable {
                    // Inside these runnables `this` is the anonymous client, not the RoomSocket.
                    // A client that has since been replaced, such as by a connect made while it was
                    // still connecting, closes itself here instead of holding the seat.
                    if (this !== client) { close(); return@postRunnable }
                    // Reset so an auth expiry on this live connection can be refreshed once more.
                    authRetried = false
                    // Takeover applies only to the connect that asked for it.
                    takeover = false
                    // An open ends the reconnect window, so a later drop reports onDisconnected
                    // instead of retrying.
                    cancelReconnect()
                }
            }

            override fun onMessage(message: String) {
                Gdx.app.postRunnable { if (this === client) handleMessage(message) }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Gdx.app.postRunnable {
                    // closedByUs is set by disconnect, so a deliberate close never reaches the
                    // recovery branches below.
                    if (this !== client || closedByUs) return@postRunnable
                    // A policy close from the server carries its reason; surface it
                    // instead of a bare "connection lost".
                    val serverClose = code == CLOSE_POLICY_VIOLATION
                    val reconnect = onAuthExpired
                    // authRetried allows one token refresh per successful open; a second
                    // auth_expired before the socket opens falls through to the generic path.
                    if (serverClose && reason == WS_AUTH_EXPIRED && reconnect != null && !authRetried) {
                        authRetried = true
                        // The fresh connect only goes ahead if no newer client has replaced this
                        // one while the token was being fetched.
                        reconnect { freshToken ->
                            if (this === client) newClient(freshToken).connect()
                        }
                    } else if (serverClose && reason == WS_TAKEN_OVER) {
                        cancelReconnect()
                        onTakenOver?.invoke()
                    } else if (serverClose && reason == WS_LEFT) {
                        cancelReconnect()
                        (onRemoved ?: onTakenOver)?.invoke()
                    } else if (serverClose && reason == WS_ALREADY_CONNECTED && onAlreadyConnected != null) {
                        cancelReconnect()
                        onAlreadyConnected?.invoke()
                    } else {
                        if (serverClose && !reason.isNullOrBlank()) {
                            onErrorMessage?.invoke(reason)
                        }

                        // A null failure handler means no reconnect window is open, so the drop is
                        // reported once instead of retried.
                        if (onReconnectFailed == null) {
                            onDisconnected?.invoke()
                        } else if (serverClose) {
                            // A policy close is final; end the reconnect window.
                            failReconnect()
                        } else {
                            retryReconnect(token)
                        }
                    }
                }
            }

            override fun onError(ex: Exception) {
                Gdx.app.postRunnable {
                    if (this !== client) return@postRunnable
                    // During a reconnect window failed connects are expected; stay quiet.
                    if (onReconnectFailed == null) {
                        onErrorMessage?.invoke(ex.message ?: "Connection error")
                    }
                }
            }
        }
        // Detect connections that drop without a close handshake.
        created.connectionLostTimeout = CONNECTION_LOST_TIMEOUT_SECONDS
        // From here on the identity checks in the callbacks ignore every earlier client, and close
        // one that still opens.
        client = created
        return created
    }

    val isOpen: Boolean get() = client?.isOpen == true

    fun connect(token: String, takeover: Boolean = false) {
        // An explicit connect clears a prior disconnect and ends any reconnect window.
        closedByUs = false
        authRetried = false
        this.takeover = takeover
        cancelReconnect()
        newClient(token).connect()
    }

    /** Begin a fresh four-minute reconnect window. Returns whether a reconnect
     *  actually began — false when one is already underway or the socket is open. */
    fun reconnect(token: String, onFailed: () -> Unit): Boolean {
        // A second call during a window or on an open socket leaves the running window and its
        // handler untouched.
        if (onReconnectFailed != null || isOpen) return false
        onReconnectFailed = onFailed
        reconnectAttempt = 1
        // 240 s gives a deadline 240 000 ms after now; it is checked before each retry is
        // scheduled.
        reconnectDeadline = System.currentTimeMillis() + RECONNECT_WINDOW_SECONDS * 1000L
        closedByUs = false
        authRetried = false
        newClient(token).connect()
        return true
    }

    fun disconnect() {
        // Deliberate exits must not trigger the close handling that recovers
        // genuine socket failures.
        closedByUs = true
        cancelReconnect()
        client?.close()
    }

    /** Sends leave, then disconnects. Returns whether the socket was open. */
    fun leave(): Boolean {
        // Read before disconnect closes the socket; the leave message is only delivered when this
        // is true.
        val wasOpen = isOpen
        send("""{"type":"leave"}""")
        disconnect()
        return wasOpen
    }

    fun requestSync() = send("""{"type":"resync"}""")
    fun sendStart() = send("""{"type":"start"}""")
    fun sendRematch() = send("""{"type":"rematch"}""")
    fun sendPlace(row: Int, col: Int, digit: Int) = send("""{"type":"place","row":$row,"col":$col,"digit":$digit}""")
    fun sendSelect(row: Int, col: Int) = send("""{"type":"select","row":$row,"col":$col}""")
    fun sendPress(digit: Int, armed: Boolean = false) = send("""{"type":"press","digit":$digit,"armed":$armed}""")
    fun sendChat(messageId: String) {
        // Only ids of 1 to 64 letters, digits, '_' or '-' are sent, which keeps the id from
        // breaking the JSON it is interpolated into; other ids are dropped silently.
        if (!CHAT_ID.matches(messageId)) return
        send("""{"type":"chat","message_id":"$messageId"}""")
    }

    private fun send(json: String) {
        // Messages sent while the socket is closed or not yet open are dropped, not queued.
        client?.let { if (it.isOpen) it.send(json) }
    }

    private fun retryReconnect(token: String) {
        if (System.currentTimeMillis() >= reconnectDeadline) {
            failReconnect()
            return
        }
        // Backoff doubles per attempt with the shift capped at 3: attempts 1, 2, 3, 4+ wait 2, 4,
        // 8 and 16 seconds, the last clamped to 15.
        val delay = (RECONNECT_DELAY_SECONDS * (1 shl (reconnectAttempt - 1).coerceAtMost(3)))
            .coerceAtMost(RECONNECT_MAX_DELAY_SECONDS)
        reconnectAttempt++
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                // Skip if the reconnect window ended meanwhile.
                if (onReconnectFailed != null) newClient(token).connect()
            }
        }, delay)
    }

    private fun failReconnect() {
        // The handler is read before cancelReconnect clears it, so it runs with the window already
        // closed and may start a new reconnect.
        val handler = onReconnectFailed
        cancelReconnect()
        handler?.invoke()
    }

    private fun cancelReconnect() {
        onReconnectFailed = null
        reconnectAttempt = 0
        reconnectDeadline = 0L
    }

    private fun handleMessage(message: String) {
        val json = JsonReader().parse(message)
        // A message without a type, or with an unknown one, matches no branch and is ignored.
        when (json.getString("type", "")) {
            "sync" -> onSynced?.invoke(
                RoomSync(
                    state = json.getString("state"),
                    code = json.getString("code", code),
                    isHost = json.getBoolean("is_host", false),
                    youUserId = json.getString("you", ""),
                    mode = json.getString("mode", "collab"),
                    difficulty = json.getString("difficulty", ""),
                    allowAutoNotes = json.getBoolean("allow_auto_notes", true),
                    allowSpectate = json.getBoolean("allow_spectate", false),
                    peerBoards = json.get("boards")?.takeUnless { it.isNull }
                        ?.let { boards ->
                            boards.associate { it.name to it.asString() }
                        }
                        ?: emptyMap(),
                    grid = SudokuGrid.fromRoomState(
                        readGrid(json.get("puzzle")),
                        readOptionalGrid(json.get("solution")),
                        readGrid(json.get("values")),
                    ),
                    members = readMembers(json.get("members")),
                    elapsedSeconds = json.getInt("elapsed_seconds", 0),
                )
            )
            "started" -> onStarted?.invoke()
            "move" -> onMove?.invoke(
                json.getInt("row"),
                json.getInt("col"),
                json.getInt("digit"),
                json.getBoolean("correct", false),
                readMember(json.get("by")),
            )
            "progress" -> onProgress?.invoke(
                json.getInt("progress", 0),
                json.getString("cells", null),
                if (json.has("row") && json.has("col")) json.getInt("row") to json.getInt("col") else null,
                readMember(json.get("by")),
            )
            "finished" -> onFinished?.invoke(
                json.getString("result"),
                json.getString("winner_user_id", null),
                json.getInt("duration_seconds", 0),
                readMembers(json.get("scores")),
            )
            "player_joined" -> onPlayerJoined?.invoke(readMember(json))
            "player_left" -> onPlayerLeft?.invoke(json.getString("user_id"))
            "select" -> onSelect?.invoke(json.getInt("row"), json.getInt("col"), readMember(json.get("by")))
            "press" -> onPress?.invoke(
                json.getInt("digit", 0),
                json.getBoolean("armed", false),
                readMember(json.get("by")),
            )
            "chat" -> onChat?.invoke(json.getString("message_id", ""), readMember(json.get("by")))
            "player_idle" -> onPlayerIdle?.invoke(
                json.getString("user_id"),
                json.get("by")?.takeUnless { it.isNull }?.let { readMember(it) },
            )
            "error" -> onErrorMessage?.invoke(json.getString("message", "Room error"))
        }
    }

    private fun readMembers(json: JsonValue?): List<RoomMember> =
        if (json == null) emptyList() else mutableListOf<RoomMember>().apply {
            for (value in json) add(readMember(value))
        }

    /**
     * user_id, display_name and avatar_id have no defaults, so JsonValue.getString throws if any
     * is missing.
     */
    private fun readMember(json: JsonValue): RoomMember = RoomMember(
        userId = json.getString("user_id"),
        displayName = json.getString("display_name"),
        avatarId = json.getString("avatar_id"),
        score = json.getInt("score", 0),
        mistakes = json.getInt("mistakes", 0),
        eliminated = json.getBoolean("eliminated", false),
        cups = json.getInt("cups", 0),
        cupsEarned = json.getInt("cups_earned", 0),
        progress = json.getInt("progress", 0),
        finishSeconds = json.get("finish_seconds")?.takeUnless { it.isNull }?.asInt(),
        connected = json.getBoolean("connected", true),
    )

    companion object {
        private const val WS_AUTH_EXPIRED = "auth_expired"
        private const val WS_TAKEN_OVER = "taken_over"
        private const val WS_LEFT = "left"
        private const val WS_ALREADY_CONNECTED = "already_connected"
        // WebSocket close code 1008, policy violation; only closes with this code have their
        // reason interpreted.
        private const val CLOSE_POLICY_VIOLATION = 1008
        /** Reconnect window length; retries back off from [RECONNECT_DELAY_SECONDS]
         *  up to [RECONNECT_MAX_DELAY_SECONDS]. */
        private const val RECONNECT_WINDOW_SECONDS = 240
        private const val RECONNECT_DELAY_SECONDS = 2f
        private const val RECONNECT_MAX_DELAY_SECONDS = 15f
        // Seconds between Java-WebSocket's ping checks before it drops an unresponsive connection.
        private const val CONNECTION_LOST_TIMEOUT_SECONDS = 12
        private val CHAT_ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}

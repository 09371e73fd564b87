// STAND-IN for the game's room service: the REST room endpoints and the room WebSocket, in
// memory, with only what the game's clients use (see StandInServer.kt).
package stubs.server

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val MAX_MEMBERS = 8
private const val MAX_MISTAKES = 3

/** How long a disconnected player's seat is held, as long as the client's reconnect window. */
private const val HOLD_SECONDS = 240
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun copyOf(grid: Array<IntArray>) = Array(9) { grid[it].copyOf() }

class Member(val user: User, puzzle: Array<IntArray>) {
    var score = 0
    var mistakes = 0
    var eliminated = false
    var cupsEarned = 0
    var finishSeconds: Int? = null
    var values = copyOf(puzzle)
    var ctx: WsContext? = null
    var session: String? = null
    var idleSince = 0L
}

class Room(
    val code: String,
    val mode: String,
    val difficulty: String,
    val allowAutoNotes: Boolean,
    val allowSpectate: Boolean,
    var puzzle: Array<IntArray>,
    /** Null for a custom puzzle: its cells are judged by conflicts instead. */
    var solution: Array<IntArray>?,
    var hostId: String,
) {
    val members = LinkedHashMap<String, Member>()
    var state = "lobby"
    var startedAt = 0L
    var shared = copyOf(puzzle)
    val competitive get() = mode == "competitive"

    fun boardOf(m: Member) = if (competitive) m.values else shared

    fun elapsed() = if (startedAt == 0L) 0 else ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    fun isCorrect(board: Array<IntArray>, r: Int, c: Int): Boolean {
        val d = board[r][c]
        if (d == 0) return false
        solution?.let { return it[r][c] == d }
        return (0 until 9).none { i ->
            (i != c && board[r][i] == d) || (i != r && board[i][c] == d) ||
                (r / 3 * 3 + i / 3 to c / 3 * 3 + i % 3).let { (br, bc) -> (br != r || bc != c) && board[br][bc] == d }
        }
    }

    fun solved(board: Array<IntArray>) = (0 until 81).all { isCorrect(board, it / 9, it % 9) }

    fun progress(m: Member): Int {
        val open = (0 until 81).filter { puzzle[it / 9][it % 9] == 0 }
        val done = open.count { isCorrect(m.values, it / 9, it % 9) }
        return if (open.isEmpty()) 100 else done * 100 / open.size
    }

    /** 81 chars: '1' a correct value, '2' a wrong one, '0' empty (givens read as empty). */
    fun mask(m: Member) = (0 until 81).joinToString("") { i ->
        val (r, c) = i / 9 to i % 9
        when {
            puzzle[r][c] != 0 || m.values[r][c] == 0 -> "0"
            isCorrect(m.values, r, c) -> "1"
            else -> "2"
        }
    }

    fun json(m: Member) = mapOf(
        "user_id" to m.user.id, "display_name" to m.user.displayName, "avatar_id" to m.user.avatarId,
        "score" to m.score, "mistakes" to m.mistakes, "eliminated" to m.eliminated, "cups" to m.user.cups,
        "cups_earned" to m.cupsEarned, "progress" to if (competitive) progress(m) else 0,
        "finish_seconds" to m.finishSeconds, "connected" to (m.ctx != null),
    )

    fun sync(m: Member) = mapOf(
        "type" to "sync", "state" to state, "code" to code, "is_host" to (m.user.id == hostId),
        "you" to m.user.id, "mode" to mode, "difficulty" to difficulty, "allow_auto_notes" to allowAutoNotes,
        "allow_spectate" to allowSpectate,
        "boards" to if (competitive) members.values.filter { it !== m }.associate { it.user.id to mask(it) } else null,
        "puzzle" to puzzle, "solution" to solution, "values" to boardOf(m),
        "members" to members.values.map { json(it) }, "elapsed_seconds" to elapsed(),
    )
}

class Rooms(private val server: StandInServer) {
    private val rooms = mutableMapOf<String, Room>()
    private val seats = mutableMapOf<String, Room>() // by user id
    private val connections = mutableMapOf<String, Member>() // by WebSocket session id
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    init {
        timer.scheduleAtFixedRate({ synchronized(this) { expireIdle() } }, 5, 5, TimeUnit.SECONDS)
    }

    fun stop() = timer.shutdownNow()

    private fun send(m: Member, message: Map<String, Any?>) {
        m.ctx?.let { send(it, message) }
    }

    private fun send(ctx: WsContext, message: Map<String, Any?>) {
        runCatching { ctx.send(mapper.writeValueAsString(message)) }
    }

    private fun broadcast(room: Room, message: Map<String, Any?>, except: Member? = null) =
        room.members.values.filter { it !== except }.forEach { send(it, message) }

    fun routes(app: Javalin) {
        app.post("/rooms") { ctx ->
            val user = server.bearer(ctx)
            val difficulty = ctx.queryParam("difficulty") ?: "medium"
            val custom = ctx.queryParam("puzzle")
            val (puzzle, solution) = if (custom != null) {
                if (!custom.matches(Regex("[0-9]{81}"))) fail(422, "A puzzle is 81 digits")
                val grid = Array(9) { r -> IntArray(9) { c -> custom[r * 9 + c] - '0' } }
                if (!solvable(grid)) fail(422, "This puzzle has no solution")
                grid to null
            } else newPuzzle(difficulty)
            synchronized(this) {
                seats[user.id]?.let { leave(it, it.members.getValue(user.id)) }
                var code: String
                do code = (1..4).map { CODE_CHARS.random() }.joinToString("") while (code in rooms)
                rooms[code] = Room(
                    code, ctx.queryParam("mode") ?: "collab", difficulty,
                    ctx.queryParam("allow_auto_notes") != "false", ctx.queryParam("allow_spectate") == "true",
                    puzzle, solution, user.id,
                )
                ctx.json(mapOf("code" to code, "puzzle" to puzzle, "solution" to solution))
            }
        }
        app.get("/rooms/active") { ctx ->
            val user = server.bearer(ctx)
            synchronized(this) {
                expireIdle()
                val room = seats[user.id]
                val m = room?.members?.get(user.id)
                ctx.json(mapOf("room" to room?.let {
                    mapOf(
                        "code" to it.code, "mode" to it.mode, "difficulty" to it.difficulty, "state" to it.state,
                        "connected" to (m?.ctx != null),
                        "seconds_remaining" to m?.takeIf { m.ctx == null }
                            ?.let { HOLD_SECONDS - ((System.currentTimeMillis() - it.idleSince) / 1000).toInt() },
                    )
                }))
            }
        }
        app.post("/rooms/active/leave") { ctx ->
            val user = server.bearer(ctx)
            synchronized(this) {
                val room = seats[user.id]
                room?.members?.get(user.id)?.let { m ->
                    val live = m.ctx
                    leave(room, m)
                    live?.closeSession(1008, "left")
                }
                ctx.json(mapOf("left" to room?.code))
            }
        }
        app.ws("/rooms/{code}/ws") { ws ->
            ws.onConnect { ctx -> synchronized(this) { connect(ctx) } }
            ws.onMessage { ctx -> synchronized(this) { connections[ctx.sessionId()]?.let { handle(it, ctx.message()) } } }
            ws.onClose { ctx ->
                synchronized(this) {
                    val m = connections.remove(ctx.sessionId()) ?: return@synchronized
                    if (m.ctx?.sessionId() != ctx.sessionId()) return@synchronized
                    m.ctx = null
                    m.idleSince = System.currentTimeMillis()
                    val room = seats[m.user.id] ?: return@synchronized
                    broadcast(room, mapOf("type" to "player_idle", "user_id" to m.user.id, "by" to room.json(m)))
                }
            }
        }
    }

    private fun connect(ctx: WsContext) {
        val user = server.userFor(ctx.queryParam("token")) ?: return ctx.closeSession(1008, "auth_expired")
        // A refusal keeps the socket open, so the game shows it instead of reconnecting.
        fun refuse(text: String) = send(ctx, mapOf("type" to "error", "message" to text))
        val code = ctx.pathParam("code").uppercase()
        val room = rooms[code] ?: return refuse("No room with code $code")
        val session = ctx.queryParam("session")
        var m = room.members[user.id]
        if (m == null) {
            if (room.state != "lobby") return refuse("That room has already started")
            if (room.members.size >= MAX_MEMBERS) return refuse("That room is full")
            seats[user.id]?.let { leave(it, it.members.getValue(user.id)) }
            m = Member(user, room.puzzle)
            room.members[user.id] = m
            seats[user.id] = room
        }
        val old = m.ctx
        val otherDevice = m.session != session
        if (old != null && otherDevice && ctx.queryParam("takeover") != "1") {
            return ctx.closeSession(1008, "already_connected")
        }
        m.ctx = ctx
        m.session = session
        connections[ctx.sessionId()] = m
        if (old != null) {
            connections.remove(old.sessionId())
            // Another device gives up the seat; the same device's stale connection just goes.
            if (otherDevice) old.closeSession(1008, "taken_over") else old.closeSession()
        }
        send(m, room.sync(m))
        broadcast(room, mapOf("type" to "player_joined") + room.json(m), except = m)
    }

    private fun handle(m: Member, text: String) {
        val room = seats[m.user.id] ?: return
        val msg = runCatching { mapper.readValue(text, Map::class.java) }.getOrNull() ?: return
        fun int(key: String) = (msg[key] as? Number)?.toInt() ?: -1
        val by = room.json(m)
        when (msg["type"]) {
            "resync" -> send(m, room.sync(m))
            "start" -> when {
                m.user.id != room.hostId -> send(m, mapOf("type" to "error", "message" to "Only the host can start"))
                room.members.size < 2 -> send(m, mapOf("type" to "error", "message" to "Waiting for another player"))
                room.state == "lobby" -> {
                    newRound(room, freshPuzzle = false)
                    broadcast(room, mapOf("type" to "started"))
                    room.members.values.forEach { send(it, room.sync(it)) }
                }
            }
            "rematch" -> if (room.state == "finished" && room.members.values.count { it.ctx != null } >= 2) {
                newRound(room, freshPuzzle = true)
                room.members.values.forEach { send(it, room.sync(it)) }
            }
            "place" -> place(room, m, int("row"), int("col"), int("digit"))
            "select" -> broadcast(room, mapOf("type" to "select", "row" to int("row"), "col" to int("col"), "by" to by), except = m)
            "press" -> broadcast(room, mapOf("type" to "press", "digit" to int("digit"), "armed" to (msg["armed"] == true), "by" to by), except = m)
            "chat" -> broadcast(room, mapOf("type" to "chat", "message_id" to msg["message_id"], "by" to by))
            "leave" -> leave(room, m)
        }
    }

    private fun newRound(room: Room, freshPuzzle: Boolean) {
        if (freshPuzzle && room.solution != null) newPuzzle(room.difficulty).let { (p, s) -> room.puzzle = p; room.solution = s }
        room.shared = copyOf(room.puzzle)
        room.members.values.forEach {
            it.score = 0; it.mistakes = 0; it.eliminated = false; it.cupsEarned = 0; it.finishSeconds = null
            it.values = copyOf(room.puzzle)
        }
        room.state = "running"
        room.startedAt = System.currentTimeMillis()
    }

    private fun place(room: Room, m: Member, r: Int, c: Int, digit: Int) {
        if (room.state != "running" || m.eliminated || m.finishSeconds != null) return
        if (r !in 0..8 || c !in 0..8 || digit !in 0..9 || room.puzzle[r][c] != 0) return
        val board = room.boardOf(m)
        if (room.isCorrect(board, r, c)) return
        board[r][c] = digit
        val correct = room.isCorrect(board, r, c)
        if (correct) m.score += 10
        else if (digit != 0 && room.solution != null && ++m.mistakes >= MAX_MISTAKES) m.eliminated = true
        val move = mapOf("type" to "move", "row" to r, "col" to c, "digit" to digit, "correct" to correct, "by" to room.json(m))
        if (room.competitive) {
            send(m, move)
            val progress = mapOf(
                "type" to "progress", "progress" to room.progress(m), "cells" to room.mask(m),
                "row" to r, "col" to c, "by" to room.json(m),
            )
            broadcast(room, progress, except = m)
        } else {
            broadcast(room, move)
        }
        when {
            room.solved(board) -> {
                m.finishSeconds = room.elapsed()
                finish(room, "solved", if (room.competitive) m.user.id else null)
            }
            room.members.values.all { it.eliminated } -> finish(room, "failed", null)
        }
    }

    private fun finish(room: Room, result: String, winnerId: String?) {
        room.state = "finished"
        val cups = if (room.solution == null || result != "solved") 0 else CUPS_BY_DIFFICULTY[room.difficulty] ?: 0
        room.members.values.forEach {
            it.cupsEarned = if (room.competitive && it.user.id != winnerId) 0 else cups
            it.user.cups += it.cupsEarned
        }
        val ranked = if (room.competitive) {
            room.members.values.sortedWith(compareBy<Member> { it.finishSeconds ?: Int.MAX_VALUE }.thenByDescending { room.progress(it) })
        } else {
            room.members.values.sortedByDescending { it.score }
        }
        broadcast(room, mapOf(
            "type" to "finished", "result" to result, "winner_user_id" to winnerId,
            "duration_seconds" to room.elapsed(), "scores" to ranked.map { room.json(it) },
        ))
    }

    private fun leave(room: Room, m: Member) {
        room.members.remove(m.user.id)
        seats.remove(m.user.id)
        m.ctx?.let { connections.remove(it.sessionId()) }
        m.ctx = null
        broadcast(room, mapOf("type" to "player_left", "user_id" to m.user.id))
        val rest = room.members.values
        if (rest.isEmpty()) {
            rooms.remove(room.code)
            return
        }
        if (room.hostId == m.user.id) {
            room.hostId = rest.first().user.id
            if (room.state == "lobby") rest.forEach { send(it, room.sync(it)) }
        }
        if (room.state == "running" && room.competitive && rest.size == 1) finish(room, "abandoned", rest.first().user.id)
    }

    private fun expireIdle() {
        val limit = System.currentTimeMillis() - HOLD_SECONDS * 1000L
        rooms.values.toList().forEach { room ->
            room.members.values.filter { it.ctx == null && it.idleSince < limit }.forEach { leave(room, it) }
        }
    }
}

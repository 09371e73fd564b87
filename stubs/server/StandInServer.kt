// STAND-IN for the game's server, which is not part of this project. It serves only what the
// game's clients call (puzzles, game data, accounts, rooms), keeps everything in memory, and is
// meant for running the game and its tests on this machine.
package stubs.server

import com.fasterxml.jackson.databind.ObjectMapper
import de.sfuhrm.sudoku.Creator
import de.sfuhrm.sudoku.GameMatrixFactory
import de.sfuhrm.sudoku.Solver
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HttpResponseException
import java.util.UUID

val mapper = ObjectMapper()

/** Cups a finished multiplayer round awards, by difficulty. */
val CUPS_BY_DIFFICULTY = mapOf("easy" to 1, "medium" to 2, "hard" to 3, "expert" to 5)

/** Givens kept per difficulty; expert keeps the minimal riddle. */
private val GIVENS = mapOf("easy" to 42, "medium" to 34, "hard" to 28)

private const val ACCESS_TTL_SECONDS = 3600

class User(
    val id: String,
    val email: String,
    val password: String,
    var displayName: String,
    var avatarId: String,
) {
    var cups = 0
    val bestTimes = mutableMapOf<String, Int>()

    fun profile() = mapOf(
        "email" to email, "display_name" to displayName, "avatar_id" to avatarId,
        "cups" to cups, "best_times" to bestTimes,
    )
}

/** A fresh puzzle and its solution; the easier the difficulty, the more givens are put back. */
fun newPuzzle(difficulty: String): Pair<Array<IntArray>, Array<IntArray>> {
    val full = Creator.createFull()
    val riddle = Creator.createRiddle(full)
    val solution = Array(9) { r -> IntArray(9) { c -> full.get(r, c).toInt() } }
    val puzzle = Array(9) { r -> IntArray(9) { c -> riddle.get(r, c).toInt() } }
    val empty = (0 until 81).filter { puzzle[it / 9][it % 9] == 0 }.shuffled()
    val putBack = ((GIVENS[difficulty] ?: 0) - (81 - empty.size)).coerceAtLeast(0)
    empty.take(putBack).forEach { puzzle[it / 9][it % 9] = solution[it / 9][it % 9] }
    return puzzle to solution
}

/** True when the 81-digit [puzzle] has at least one solution. */
fun solvable(puzzle: Array<IntArray>): Boolean {
    val matrix = GameMatrixFactory().newGameMatrix()
    for (r in 0 until 9) for (c in 0 until 9) {
        val d = puzzle[r][c].toByte()
        if (d != 0.toByte() && !matrix.canSet(r, c, d)) return false
        matrix.set(r, c, d)
    }
    return Solver(matrix).apply { setLimit(1) }.solve().isNotEmpty()
}

fun fail(status: Int, detail: String): Nothing =
    throw HttpResponseException(status, detail)

class StandInServer {
    private val users = mutableMapOf<String, User>() // by email
    private val accessTokens = mutableMapOf<String, Pair<User, Long>>()
    private val refreshTokens = mutableMapOf<String, User>()
    val rooms = Rooms(this)
    private lateinit var app: Javalin

    /** The user behind a live access token, or null. */
    @Synchronized
    fun userFor(token: String?): User? =
        accessTokens[token]?.takeIf { it.second > System.currentTimeMillis() }?.first

    /** Ends every access session, as a server restart or key rotation would. */
    @Synchronized
    fun revokeAccessTokens() = accessTokens.clear()

    /** The user behind the request's Bearer token; 401 without a live one. */
    fun bearer(ctx: Context): User =
        userFor(ctx.header("Authorization")?.removePrefix("Bearer ")) ?: fail(401, "Not authenticated")

    private fun body(ctx: Context): Map<*, *> = mapper.readValue(ctx.body().ifBlank { "{}" }, Map::class.java)

    private fun tokens(user: User): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user to System.currentTimeMillis() + ACCESS_TTL_SECONDS * 1000L
        refreshTokens[refresh] = user
        return mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to ACCESS_TTL_SECONDS)
    }

    fun start(port: Int): StandInServer {
        app = Javalin.create { it.showJavalinBanner = false }
        app.exception(HttpResponseException::class.java) { e, ctx ->
            ctx.status(e.status).json(mapOf("detail" to e.message))
        }
        app.get("/health") { it.json(mapOf("status" to "ok")) }
        app.get("/sudoku") { ctx ->
            val (puzzle, solution) = newPuzzle(ctx.queryParam("difficulty") ?: "medium")
            ctx.json(mapOf("puzzle" to puzzle, "solution" to solution))
        }
        app.get("/game/settings") { it.json(mapOf("cups_by_difficulty" to CUPS_BY_DIFFICULTY)) }
        app.get("/game/messages") { it.json(mapOf("messages" to QUICK_MESSAGES)) }

        app.post("/auth/register") { ctx ->
            val b = body(ctx)
            val email = (b["email"] as? String)?.trim()?.lowercase().orEmpty()
            val password = b["password"] as? String ?: ""
            val name = (b["display_name"] as? String)?.trim().orEmpty()
            synchronized(this) {
                if (!email.contains('@')) fail(422, "Enter a valid email")
                if (password.length < 6) fail(422, "Password too short")
                if (name.isEmpty()) fail(422, "Enter a name")
                if (email in users) fail(409, "That email is already registered")
                val user = User(UUID.randomUUID().toString(), email, password, name, b["avatar_id"] as? String ?: "avatar1")
                users[email] = user
                ctx.json(tokens(user) + ("profile" to user.profile()))
            }
        }
        app.post("/auth/login") { ctx ->
            val b = body(ctx)
            synchronized(this) {
                val user = users[(b["email"] as? String)?.trim()?.lowercase()]
                if (user == null || user.password != b["password"]) fail(401, "Wrong email or password")
                ctx.json(tokens(user) + ("profile" to user.profile()))
            }
        }
        app.post("/auth/refresh") { ctx ->
            synchronized(this) {
                val user = refreshTokens.remove(body(ctx)["refresh_token"]) ?: fail(401, "Session expired")
                ctx.json(tokens(user))
            }
        }
        app.post("/auth/logout") { ctx ->
            synchronized(this) { refreshTokens.remove(body(ctx)["refresh_token"]) }
            ctx.json(mapOf("ok" to true))
        }
        app.get("/me") { ctx -> ctx.json(bearer(ctx).profile()) }
        app.post("/me") { ctx ->
            val user = bearer(ctx)
            val b = body(ctx)
            synchronized(this) {
                (b["display_name"] as? String)?.trim()?.let { if (it.isEmpty()) fail(422, "Enter a name") else user.displayName = it }
                (b["avatar_id"] as? String)?.let { user.avatarId = it }
            }
            ctx.json(user.profile())
        }
        app.put("/me/best-times") { ctx ->
            val user = bearer(ctx)
            val b = body(ctx)
            val seconds = (b["seconds"] as? Number)?.toInt() ?: fail(422, "seconds missing")
            val key = "${b["mode"]}-${b["difficulty"]}-${if (b["auto_notes"] == true) "assisted" else "clean"}"
            synchronized(this) { user.bestTimes[key] = minOf(seconds, user.bestTimes[key] ?: seconds) }
            ctx.json(user.profile())
        }
        rooms.routes(app)
        app.start("localhost", port)
        return this
    }

    fun port(): Int = app.port()

    fun stop() {
        rooms.stop()
        app.stop()
    }
}

/** Quick-chat phrases in the game's five languages. */
private val QUICK_MESSAGES = listOf(
    "hello" to listOf("Hello!", "¡Hola!", "Salut !", "Hallo!", "Olá!"),
    "gg" to listOf("Good game!", "¡Buena partida!", "Bien joué !", "Gutes Spiel!", "Bom jogo!"),
    "nice" to listOf("Nice move!", "¡Buena jugada!", "Joli coup !", "Guter Zug!", "Boa jogada!"),
    "hurry" to listOf("Hurry up!", "¡Date prisa!", "Dépêche-toi !", "Beeil dich!", "Despacha-te!"),
    "oops" to listOf("Oops!", "¡Uy!", "Oups !", "Hoppla!", "Ups!"),
    "thanks" to listOf("Thanks!", "¡Gracias!", "Merci !", "Danke!", "Obrigado!"),
).map { (id, texts) -> mapOf("id" to id, "text" to listOf("en", "es", "fr", "de", "pt").zip(texts).toMap()) }

fun main(args: Array<String>) {
    val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 5000)
    println("Stand-in game server on http://localhost:${server.port()}")
}

package com.alvarex.sudoku

import com.alvarex.sudoku.auth.AuthApiClient
import com.alvarex.sudoku.auth.AuthResult
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.brain.GameSettingsClient
import com.alvarex.sudoku.brain.SudokuApiClient
import com.alvarex.sudoku.collab.QuickMessagesClient
import com.alvarex.sudoku.collab.RoomApiClient
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import ktx.app.KtxApplicationAdapter
import stubs.server.StandInServer

/** A valid solved grid: each row shifts the previous pattern. */
fun solvedGrid(): Array<IntArray> = Array(9) { r -> IntArray(9) { c -> (r * 3 + r / 3 + c) % 9 + 1 } }

fun parseGrid(digits: String): Array<IntArray> = Array(9) { r -> IntArray(9) { c -> digits[r * 9 + c] - '0' } }

/** Plain backtracking, to check the game's answers against. */
fun solve(grid: Array<IntArray>): Boolean {
    for (r in 0 until 9) for (c in 0 until 9) if (grid[r][c] == 0) {
        for (d in 1..9) {
            val clash = (0 until 9).any { grid[r][it] == d || grid[it][c] == d ||
                grid[r / 3 * 3 + it / 3][c / 3 * 3 + it % 3] == d }
            if (clash) continue
            grid[r][c] = d
            if (solve(grid)) return true
            grid[r][c] = 0
        }
        return false
    }
    return true
}

/** One headless libGDX application for the whole test run: Gdx.app, files, net and preferences. */
object Headless {
    fun start() {
        if (Gdx.app == null) HeadlessApplication(object : KtxApplicationAdapter {}, HeadlessApplicationConfiguration())
    }

    /** Runs [block] on the libGDX thread and waits for it. */
    fun <T> onGdx(block: () -> T): T {
        val result = java.util.concurrent.CompletableFuture<T>()
        Gdx.app.postRunnable { runCatching(block).fold(result::complete, result::completeExceptionally) }
        return result.get(30, TimeUnit.SECONDS)
    }
}

/** The stand-in server in this JVM on a free port, with every client of the game pointed at it. */
object StandIn {
    val server: StandInServer by lazy {
        Headless.start()
        StandInServer().start(0).also { point("http://localhost:${it.port()}") }
    }
    val store = PreferencesTokenStore(Preferences.userRoot().node("com/alvarex/sudoku/test"))

    fun point(url: String) {
        AuthApiClient.baseUrl = url
        SudokuApiClient.baseUrl = url
        GameSettingsClient.baseUrl = url
        QuickMessagesClient.baseUrl = url
        RoomApiClient.baseUrl = url
    }

    /** Registers a new account as the login screen does; [apply] makes it this device's session. */
    fun register(name: String, apply: Boolean = true): AuthResult {
        server
        AuthService.init(store, "test", "desktop")
        val result = runBlocking {
            AuthApiClient.register("${UUID.randomUUID()}@test.dev", "secret1", name, "avatar2", AuthService.deviceId, "test", "desktop")
        }
        if (apply) AuthService.applyLogin(result.tokens, result.profile)
        return result
    }
}

/** Collects callback values from the libGDX thread for the test thread. */
class Inbox<T> {
    private val queue = LinkedBlockingQueue<T>()
    fun put(value: T) { queue.put(value) }
    fun take(): T = queue.poll(20, TimeUnit.SECONDS) ?: error("nothing arrived")
    fun poll(millis: Long): T? = queue.poll(millis, TimeUnit.MILLISECONDS)
    /** The next value matching [test]; others are dropped. */
    fun next(test: (T) -> Boolean): T { while (true) take().let { if (test(it)) return it } }
}

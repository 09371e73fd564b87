package com.alvarex.sudoku

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import ktx.app.KtxApplicationAdapter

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
        Gdx.app.postRunnable { result.complete(runCatching(block).getOrElse { result.completeExceptionally(it); return@postRunnable }) }
        return result.get(30, java.util.concurrent.TimeUnit.SECONDS)
    }
}

package com.alvarex.sudoku.net

/**
 * Records when the server was last known to be reachable.
 */
object ServerContact {
    private var lastReachedAtMs: Long = 0L

    fun markReached() {
        lastReachedAtMs = System.currentTimeMillis()
    }

    /**
     * Zero means never reached or forgotten, so this is false until markReached.
     */
    fun wasReachedWithin(withinMs: Long): Boolean =
        lastReachedAtMs != 0L && System.currentTimeMillis() - lastReachedAtMs < withinMs

    fun forget() {
        lastReachedAtMs = 0L
    }
}

package com.alvarex.sudoku.collab

/**
 * A collaborative room as reported by the server.
 *
 * @property code the room's join code.
 * @property mode the room's game mode.
 * @property difficulty the puzzle difficulty.
 * @property state the puzzle state.
 * @property connected whether the room is currently reported as connected.
 * @property secondsRemaining seconds left on the room's clock, or null when none is reported.
 */
data class ActiveRoom(
    val code: String,
    val mode: String,
    val difficulty: String,
    val state: String,
    val connected: Boolean,
    val secondsRemaining: Int?,
)

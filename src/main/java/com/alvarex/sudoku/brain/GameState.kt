package com.alvarex.sudoku.brain

/** Top-level game lifecycle. */
enum class GameState {
    LOADING,
    RUNNING,
    PAUSED,
    GAME_OVER,
    SOLVED,
}

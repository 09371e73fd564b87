package com.alvarex.sudoku.brain

// A player-authored puzzle
object CustomPuzzle {
    /** Difficulty tag used for custom puzzles. */
    const val DIFFICULTY = "custom"

    /** Minimum number of givens a custom puzzle must have. */
    const val MIN_GIVENS = 17
}

package com.alvarex.sudoku.solver

/**
 * A digit shown at a given cell (row, col).
 */
data class GhostDigit(
    val row: Int,
    val col: Int,
    val digit: Int,
)

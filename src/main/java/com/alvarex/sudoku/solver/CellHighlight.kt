package com.alvarex.sudoku.solver

/** A cell the grid should highlight, with the role that colors it. */
data class CellHighlight(
    val row: Int,
    val col: Int,
    val role: HintRole,
)

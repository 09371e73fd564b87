package com.alvarex.sudoku.solver

/** A candidate [digit] removed from the cell at ([row], [col]). */
data class Elimination(val row: Int, val col: Int, val digit: Int)

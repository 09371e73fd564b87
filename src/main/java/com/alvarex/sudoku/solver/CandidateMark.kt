/*
 * Pairs one candidate digit at a grid cell with the hint role that marks it.
 */
package com.alvarex.sudoku.solver

data class CandidateMark(
    val row: Int,
    val col: Int,
    val digit: Int,
    val role: HintRole,
)

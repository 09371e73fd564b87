/*
 * Records one digit written into a cell; SolverBoard.apply places it, revert empties it.
 */
package com.alvarex.sudoku.solver

/**
 * Row and col are zero-based, as the solver loops 0 until 9.
 */
data class Placement(val row: Int, val col: Int, val digit: Int)

package com.alvarex.sudoku.collab

import com.alvarex.sudoku.brain.SudokuGrid

/**
 * Result of creating a collaborative room: the room code and its puzzle grid.
 */
data class RoomCreated(
    val code: String,
    val grid: SudokuGrid,
)

package com.alvarex.sudoku.screens.game

import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.collab.RoomSocket

/**
 * What a game screen is started with: the game, an optional room socket,
 * the difficulty, an optional custom puzzle grid and whether notes are shown.
 */
class GameSession(
    val game: SudokuGame,
    val socket: RoomSocket?,
    val difficulty: String,
    val customPuzzle: SudokuGrid?,
    val notesVisible: Boolean,
)

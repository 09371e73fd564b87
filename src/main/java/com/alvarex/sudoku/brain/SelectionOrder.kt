package com.alvarex.sudoku.brain

/**
 * Which input order the user prefers:
 * - `CELL_FIRST` : tap a cell, then a digit
 * - `DIGIT_FIRST`: tap a digit, then a cell
 */
enum class SelectionOrder {
    CELL_FIRST,
    DIGIT_FIRST,
}

package com.alvarex.sudoku.brain

/** Whether digit input enters committed values or notes. */
enum class InputMode {
    VALUE,
    NOTES,
}

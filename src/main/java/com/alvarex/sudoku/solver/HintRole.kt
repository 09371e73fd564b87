package com.alvarex.sudoku.solver

/** Semantic role a highlighted pattern plays in a hint step. */
enum class HintRole {
    PATTERN,
    PATTERN_ALT,
    PATTERN_B,
    PATTERN_B_ALT,
    PLACE,        // the cell where a digit is placed
    ELIMINATE;    // a candidate that is removed
}

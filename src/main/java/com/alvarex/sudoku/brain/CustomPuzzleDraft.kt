package com.alvarex.sudoku.brain

// Mutable 9x9 builder for a player-authored puzzle
class CustomPuzzleDraft {
    /**
     * 0 marks an empty cell. Indices run 0..8, and out-of-range ones throw.
     */
    private val values = Array(9) { IntArray(9) }

    fun valueAt(row: Int, col: Int): Int = values[row][col]

    fun toggle(row: Int, col: Int, digit: Int) {
        // Entering the same digit again clears the cell. A different digit replaces it.
        values[row][col] = if (values[row][col] == digit) 0 else digit
    }

    fun erase(row: Int, col: Int) {
        values[row][col] = 0
    }

    fun clear() = values.forEach { it.fill(0) }

    val givenCount: Int get() = values.sumOf { row -> row.count { it != 0 } }

    /**
     * Ready when no givens conflict, there are at least [CustomPuzzle.MIN_GIVENS]
     * givens, and at least one cell is still empty.
     */
    fun validate(): Validation {
        val grid = toGrid()
        for (r in 0 until 9)
            for (c in 0 until 9)
                // Conflicts are checked first, so a conflicting grid reports Conflicts even with
                // too few givens.
                if (grid.isWrongAt(r, c)) return Validation.Conflicts
        val n = givenCount
        return when {
            n < CustomPuzzle.MIN_GIVENS -> Validation.TooFewGivens(n)
            // A full grid leaves nothing for the player to solve.
            n == 81 -> Validation.NoEmptyCells
            else -> Validation.Ready
        }
    }

    fun toGrid(): SudokuGrid = SudokuGrid.custom(values)

    /** 81-char wire string row-major, digits 1-9, `0` empty. */
    fun toWire(): String = values.joinToString("") { row -> row.joinToString("") }

    sealed class Validation {
        object Ready : Validation()
        object Conflicts : Validation()
        data class TooFewGivens(val count: Int) : Validation()
        object NoEmptyCells : Validation()
    }
}

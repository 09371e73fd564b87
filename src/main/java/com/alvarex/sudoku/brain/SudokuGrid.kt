/*
 * Holds an immutable 9x9 Sudoku board made of the current values, flags for the given cells, an
 * optional solution and a pencil-note set per cell. Every `with…` method builds a new grid from
 * fresh copies of the arrays it changes and shares the untouched ones, so an older grid keeps its
 * state. When a solution is present, correctness means matching it. Without one (a custom puzzle),
 * correctness falls back to row, column and 3x3 box conflict checks. Notes are only replaced cell
 * by cell and are never edited in place.
 */
package com.alvarex.sudoku.brain

class SudokuGrid(
    private val values: Array<IntArray>,
    private val given: Array<BooleanArray>,
    private val solution: Array<IntArray>?,
    private val notes: Array<Array<Set<Int>>> = Array(SIZE) { Array(SIZE) { emptySet() } },
) {

    // A grid with no solution is custom, and every correctness check then switches to conflict
    // detection.
    val isCustom: Boolean get() = solution == null

    fun valueAt(row: Int, col: Int): Int = values[row][col]

    fun isGiven(row: Int, col: Int): Boolean = given[row][col]

    // This returns 0 when there is no solution, so `isCorrectAt` is never true on a custom grid.
    fun solutionAt(row: Int, col: Int): Int = solution?.get(row)?.get(col) ?: 0

    fun notesAt(row: Int, col: Int): Set<Int> = notes[row][col]

    fun isCorrectAt(row: Int, col: Int): Boolean =
        values[row][col] != 0 && values[row][col] == solutionAt(row, col)

    // An empty cell is never wrong. In solution mode given cells are exempt, but in custom mode a
    // given that clashes with another cell also counts as wrong.
    fun isWrongAt(row: Int, col: Int): Boolean = when {
        values[row][col] == 0 -> false
        isCustom -> hasConflict(row, col)
        else -> !given[row][col] && values[row][col] != solutionAt(row, col)
    }

    fun countCorrectlyPlaced(digit: Int): Int {
        var count = 0
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                // In custom mode every placement of the digit counts, even clashing ones. With a
                // solution, a 5 typed where the solution has 3 is not counted.
                if (values[row][col] == digit && (isCustom || values[row][col] == solutionAt(row, col))) {
                    count++
                }
            }
        }
        return count
    }

    // The grid is solved only if every cell is filled, and each value either matches the solution
    // or has no peer conflict.
    fun isSolved(): Boolean {
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                if (values[row][col] == 0) return false
                if (isCustom) {
                    if (hasConflict(row, col)) return false
                } else {
                    if (values[row][col] != solutionAt(row, col)) return false
                }
            }
        }
        return true
    }

    fun withCell(row: Int, col: Int, value: Int): SudokuGrid {
        // The rows are copied so the previous grid's values stay unchanged.
        val newValues = Array(SIZE) { values[it].copyOf() }
        newValues[row][col] = value
        val newNotes = copyNotes()
        // Placing a value wipes that cell's own notes but leaves the peers' notes alone.
        newNotes[row][col] = emptySet()
        return SudokuGrid(newValues, given, solution, newNotes)
    }

    fun withValueOnly(row: Int, col: Int, value: Int): SudokuGrid {
        val newValues = Array(SIZE) { values[it].copyOf() }
        newValues[row][col] = value
        // The notes array is shared with this grid, which is possible because notes are never
        // changed in place.
        return SudokuGrid(newValues, given, solution, notes)
    }

    // This sets a value and a note set together, so one cell can be put back exactly as it was.
    fun withCellRestored(
        row: Int,
        col: Int,
        value: Int,
        notes: Set<Int>,
    ): SudokuGrid {
        val newValues = Array(SIZE) { values[it].copyOf() }
        newValues[row][col] = value
        val newNotes = copyNotes()
        newNotes[row][col] = notes
        return SudokuGrid(newValues, given, solution, newNotes)
    }

    fun withNotesAt(row: Int, col: Int, notes: Set<Int>): SudokuGrid {
        val newNotes = copyNotes()
        newNotes[row][col] = notes
        return SudokuGrid(values, given, solution, newNotes)
    }

    fun peerNotesContaining(row: Int, col: Int, digit: Int): Map<Pair<Int, Int>, Set<Int>> {
        val boxRowStart = (row / 3) * 3
        val boxColStart = (col / 3) * 3
        val result = mutableMapOf<Pair<Int, Int>, Set<Int>>()
        for (r in 0 until SIZE) {
            for (c in 0 until SIZE) {
                // Peers are the same row, column or box, including the cell itself. For (4, 7) the
                // box is rows 3..5 and columns 6..8.
                if (r == row || c == col || (r in boxRowStart until boxRowStart + 3 && c in boxColStart until boxColStart + 3)) {
                    if (notes[r][c].contains(digit)) {
                        // The current note set is stored before any removal, so the caller can
                        // restore it later.
                        result[r to c] = notes[r][c]
                    }
                }
            }
        }
        return result
    }

    fun withToggledNote(row: Int, col: Int, digit: Int): SudokuGrid {
        val newNotes = copyNotes()
        val existing = newNotes[row][col]
        newNotes[row][col] = if (existing.contains(digit)) existing - digit else existing + digit
        return SudokuGrid(values, given, solution, newNotes)
    }

    fun withNotesCleared(row: Int, col: Int, digit: Int): SudokuGrid {
        val newNotes = copyNotes()
        val boxRowStart = (row / 3) * 3
        val boxColStart = (col / 3) * 3
        for (r in 0 until SIZE) {
            for (c in 0 until SIZE) {
                if (r == row || c == col || (r in boxRowStart until boxRowStart + 3 && c in boxColStart until boxColStart + 3)) {
                    // Removing a digit that is absent leaves the set unchanged, so every peer can
                    // be processed without a check.
                    newNotes[r][c] = newNotes[r][c] - digit
                }
            }
        }
        return SudokuGrid(values, given, solution, newNotes)
    }

    fun withAutoNotes(): SudokuGrid {
        // The notes are rebuilt from scratch, so any notes the user typed are replaced, and filled
        // cells end up with empty sets.
        val newNotes = Array(SIZE) { Array(SIZE) { emptySet<Int>() } }
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                if (values[row][col] != 0) continue
                val candidates = (1..SIZE).filter { digit ->
                    !conflictsAt(row, col, digit)
                }
                newNotes[row][col] = candidates.toSet()
            }
        }
        return SudokuGrid(values, given, solution, newNotes)
    }

    // This excludes the cell itself, since it already holds `value`.
    private fun hasConflict(row: Int, col: Int): Boolean {
        val value = values[row][col]
        if (value == 0) return false
        for (i in 0 until SIZE) {
            if (i != col && values[row][i] == value) return true
            if (i != row && values[i][col] == value) return true
        }
        val boxRowStart = (row / 3) * 3
        val boxColStart = (col / 3) * 3
        for (r in boxRowStart until boxRowStart + 3) {
            for (c in boxColStart until boxColStart + 3) {
                if ((r != row || c != col) && values[r][c] == value) return true
            }
        }
        return false
    }

    // Unlike `hasConflict`, this does not skip the cell itself, which is only harmless because
    // `withAutoNotes` calls it for empty cells only.
    private fun conflictsAt(row: Int, col: Int, digit: Int): Boolean {
        for (i in 0 until SIZE) {
            if (values[row][i] == digit || values[i][col] == digit) return true
        }
        val boxRowStart = (row / 3) * 3
        val boxColStart = (col / 3) * 3
        for (r in boxRowStart until boxRowStart + 3) {
            for (c in boxColStart until boxColStart + 3) {
                if (values[r][c] == digit) return true
            }
        }
        return false
    }

    private fun copyNotes(): Array<Array<Set<Int>>> =
        Array(SIZE) { notes[it].copyOf() }

    fun valuesSnapshot(): Array<IntArray> = Array(SIZE) { values[it].copyOf() }

    // The arrays passed in are copied, so the caller's arrays can be reused afterwards without
    // affecting this grid.
    fun withState(values: Array<IntArray>, notes: Array<Array<Set<Int>>>): SudokuGrid {
        val newValues = Array(SIZE) { values[it].copyOf() }
        val newNotes = Array(SIZE) { notes[it].copyOf() }
        return SudokuGrid(newValues, given, solution, newNotes)
    }

    // Takes notes from the previous grid for cells that are neither given nor correctly filled.
    fun withNotesFrom(previous: SudokuGrid): SudokuGrid {
        // When the givens differ, the previous notes belong to another puzzle, and this grid is
        // returned as is.
        if (!describesSamePuzzle(previous)) return this
        val merged = Array(SIZE) { row ->
            Array(SIZE) { col ->
                if (given[row][col] || isCorrectAt(row, col)) notes[row][col]
                else previous.notesAt(row, col)
            }
        }
        return withState(valuesSnapshot(), merged)
    }

    private fun describesSamePuzzle(other: SudokuGrid): Boolean {
        for (row in 0 until SIZE) {
            for (col in 0 until SIZE) {
                if (given[row][col] != other.isGiven(row, col)) return false
                // Only the positions and values of the givens are compared, so the player's own
                // entries may differ.
                if (given[row][col] && values[row][col] != other.valueAt(row, col)) return false
            }
        }
        return true
    }

    companion object {
        const val SIZE = 9

        /**
         * The solution is all zeros rather than null, so the grid is not custom, and any placed
         * value counts as wrong.
         */
        fun empty(): SudokuGrid = SudokuGrid(
            values = Array(SIZE) { IntArray(SIZE) },
            given = Array(SIZE) { BooleanArray(SIZE) },
            solution = Array(SIZE) { IntArray(SIZE) },
        )

        fun fromPuzzle(
            puzzle: Array<IntArray>,
            solution: Array<IntArray>?,
        ): SudokuGrid {
            // A cell is given when its puzzle value is nonzero. The `puzzle` array itself becomes
            // `values`.
            val given = Array(SIZE) { row -> BooleanArray(SIZE) { col -> puzzle[row][col] != 0 } }
            return SudokuGrid(values = puzzle, given = given, solution = solution)
        }

        fun custom(puzzle: Array<IntArray>): SudokuGrid = fromPuzzle(
            puzzle = Array(SIZE) { puzzle[it].copyOf() },
            solution = null,
        )

        fun fromRoomState(
            puzzle: Array<IntArray>,
            solution: Array<IntArray>?,
            values: Array<IntArray>,
        ): SudokuGrid {
            // The givens come from `puzzle` while the current entries come from `values`, so saved
            // progress is kept, and the notes start empty.
            val given = Array(SIZE) { row -> BooleanArray(SIZE) { col -> puzzle[row][col] != 0 } }
            return SudokuGrid(values = values, given = given, solution = solution)
        }
    }
}

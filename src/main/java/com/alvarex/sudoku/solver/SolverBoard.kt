package com.alvarex.sudoku.solver

/**
 * Mutable view over the puzzle for the analyzer: the 9×9 of values plus the candidate grid
 * computed from them. The values are copied, so the caller's grid is never mutated. Steps are
 * applied with [apply], which records a [Change], and [revert] undoes that step exactly.
 */
class SolverBoard(values: Array<IntArray>) {

    private val values: Array<IntArray>
    private val candidates: Array<Array<MutableSet<Int>>>

    init {
        // Each row is copied; copying only the outer array would still share the caller's rows.
        this.values = Array(SIZE) { row -> values[row].copyOf() }
        candidates = Array(SIZE) { Array(SIZE) { mutableSetOf<Int>() } }
        // This must come after candidates is assigned, since it fills those sets.
        recomputeCandidates()
    }

    /** Value at a cell, 1–9, or 0 if empty. */
    fun valueAt(row: Int, col: Int): Int = values[row][col]

    fun isEmpty(row: Int, col: Int): Boolean = values[row][col] == 0

    fun candidatesAt(row: Int, col: Int): Set<Int> = candidates[row][col]

    fun has(row: Int, col: Int, digit: Int): Boolean = digit in candidates[row][col]

    fun isComplete(): Boolean = values.all { row -> row.all { it != 0 } }

    /** Deep copy of the current values. */
    fun valuesSnapshot(): Array<IntArray> = Array(SIZE) { row -> values[row].copyOf() }

    /** Deep copy of the current candidate grid. */
    fun notesSnapshot(): Array<Array<Set<Int>>> = Array(SIZE) { row ->
        Array(SIZE) { col -> candidates[row][col].toSet() }
    }

    /**
     * True if the current state is already contradictory (a dead branch): an empty cell with no
     * candidates left, or a row/column/box where two cells share a value, or a unit where a digit
     * has no remaining home.
     */
    fun hasContradiction(): Boolean {
        for (row in 0 until SIZE) for (col in 0 until SIZE) {
            if (isEmpty(row, col) && candidates[row][col].isEmpty()) return true
        }
        for (unit in UnitRef.ALL) {
            val seen = mutableSetOf<Int>()
            for (cell in unit.cells) {
                val v = values[cell.row][cell.col]
                if (v != 0 && !seen.add(v)) return true
            }
            for (digit in 1..9) {
                // A digit already placed in the unit has no candidates there, so it must not count
                // as homeless.
                if (digit in seen) continue
                if (unit.cells.none { has(it.row, it.col, digit) }) return true
            }
        }
        return false
    }

    /**
     * Apply a step and record exactly what was mutated: the eliminations that actually removed a
     * candidate, the remaining candidates of each placed cell, and the placed digit removed from
     * the cell's peers. [revert] restores placed cells to empty and re-inserts recorded removals.
     */
    fun apply(step: SolverStep): Change {
        val removed = mutableListOf<Elimination>()
        for (elim in step.eliminations) {
            // Only eliminations that actually removed a digit are recorded, so revert never adds
            // back a candidate that was absent.
            if (candidates[elim.row][elim.col].remove(elim.digit)) removed += elim
        }
        for (p in step.placements) {
            values[p.row][p.col] = p.digit
            // The snapshot is taken before the clear and includes the placed digit, so revert
            // restores the cell's full candidate set.
            for (digit in candidates[p.row][p.col].toList()) {
                removed += Elimination(p.row, p.col, digit) // implicit note removal
            }
            candidates[p.row][p.col].clear()
            // Remove the placed digit from the peers' candidates.
            for (peer in peersOf(p.row, p.col)) {
                if (candidates[peer.row][peer.col].remove(p.digit)) {
                    removed += Elimination(peer.row, peer.col, p.digit)
                }
            }
        }
        return Change(step.placements, removed)
    }

    /** Undo one [apply], exactly. */
    fun revert(change: Change) {
        // This restores the state right after this change's own apply, so several changes must be
        // undone newest first.
        for (p in change.placed) values[p.row][p.col] = 0
        for (e in change.removed) candidates[e.row][e.col].add(e.digit)
    }

    data class Change(val placed: List<Placement>, val removed: List<Elimination>)

    /** Set each empty cell's candidates to the digits not already in its row, column or box. */
    private fun recomputeCandidates() {
        for (row in 0 until SIZE) for (col in 0 until SIZE) {
            candidates[row][col].clear()
            if (values[row][col] != 0) continue
            for (digit in 1..9) {
                if (!conflicts(row, col, digit)) candidates[row][col].add(digit)
            }
        }
    }

    /** True if placing [digit] at ([row],[col]) clashes with a digit already in its row, column, or box. */
    private fun conflicts(row: Int, col: Int, digit: Int): Boolean {
        for (i in 0 until SIZE) {
            if (values[row][i] == digit || values[i][col] == digit) return true
        }
        // Box origin: row 7 gives 6, row 4 gives 3.
        val startRow = (row / 3) * 3
        val startCol = (col / 3) * 3
        for (r in startRow until startRow + 3) for (c in startCol until startCol + 3) {
            if (values[r][c] == digit) return true
        }
        return false
    }

    /** The 20 peers of ([row],[col]): the other cells of its row, column and box, each once. */
    private fun peersOf(row: Int, col: Int): List<CellRef> {
        val startRow = (row / 3) * 3
        val startCol = (col / 3) * 3
        val result = ArrayList<CellRef>()
        for (i in 0 until SIZE) {
            if (i != col) result += CellRef(row, i)
            if (i != row) result += CellRef(i, col)
        }
        for (r in startRow until startRow + 3) for (c in startCol until startCol + 3) {
            // Skipping the cell's own row and column avoids repeats: 8 row + 8 column + 4 box
            // cells = 20.
            if (r != row && c != col) result += CellRef(r, c)
        }
        return result
    }

    private companion object {
        const val SIZE = 9
    }
}

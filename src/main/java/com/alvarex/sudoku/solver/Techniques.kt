package com.alvarex.sudoku.solver

// The techniques, in the order they are tried.
internal val ORDER: List<(SolverBoard) -> SolverStep?> = listOf(
    { board -> nakedSingle(board) },
    { board -> hiddenSingle(board) },
    { board -> nakedSubset(board, 2, Technique.NAKED_PAIR) },
    { board -> hiddenSubset(board, 2, Technique.HIDDEN_PAIR) },
    { board -> pointing(board) },
    { board -> boxLineReduction(board) },
    { board -> fish(board, 2, Technique.X_WING) },
    { board -> nakedSubset(board, 3, Technique.NAKED_TRIPLE) },
    { board -> hiddenSubset(board, 3, Technique.HIDDEN_TRIPLE) },
    { board -> fish(board, 3, Technique.SWORDFISH) },
    { board -> yWing(board) },
    { board -> multiColourPinned(board) },
    { board -> xChain(board) },
    { board -> multiColourLinked(board) },
    { board -> xyChain(board) },
)

// ── Shared helpers ────────────────────────────────────────────────────────────

// Every k-subset of [items], in a stable order.
internal fun <T> combinations(items: List<T>, size: Int): Sequence<List<T>> = sequence {
    // A size of zero, or more than the item count, yields nothing, not even an empty list.
    if (size <= 0 || items.size < size) return@sequence
    val indexes = IntArray(size) { it }
    while (true) {
        // map builds a fresh list, so later changes to indexes never alter an already yielded
        // subset.
        yield(indexes.map { items[it] })
        var i = size - 1
        // Find the rightmost index below its ceiling items.size - size + i; with 5 items and size
        // 3 the final combination is 2, 3, 4.
        while (i >= 0 && indexes[i] == items.size - size + i) i--
        if (i < 0) return@sequence
        // Bump that index and reset the tail to consecutive values, giving lexicographic order
        // without repeats.
        indexes[i]++
        for (j in i + 1 until size) indexes[j] = indexes[j - 1] + 1
    }
}

// Cells in [unit] that can still hold [digit].
internal fun spotsFor(board: SolverBoard, unit: UnitRef, digit: Int): List<CellRef> =
    unit.cells.filter { cell -> board.has(cell.row, cell.col, digit) }

// Every candidate of [digits] still standing on [cells], as pattern marks.
internal fun patternMarks(board: SolverBoard, cells: List<CellRef>, digits: Collection<Int>): List<CandidateMark> =
    cells.flatMap { cell ->
        digits.filter { digit -> board.has(cell.row, cell.col, digit) }
            .map { digit -> CandidateMark(cell.row, cell.col, digit, HintRole.PATTERN) }
    }

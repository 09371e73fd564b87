package com.alvarex.sudoku.solver

// --- Naked Single --------------------------------------------------------------

fun nakedSingle(board: SolverBoard): SolverStep? {
    // The scan is row by row, so the topmost, then leftmost, naked single is returned.
    for (row in 0 until 9) for (col in 0 until 9) {
        if (!board.isEmpty(row, col)) continue
        val cands = board.candidatesAt(row, col)
        if (cands.size != 1) continue
        val digit = cands.first()
        return SolverStep(
            technique = Technique.NAKED_SINGLE,
            subject = listOf(CellRef(row, col)),
            digits = listOf(digit),
            units = emptyList(),
            placements = listOf(Placement(row, col, digit))
        )
    }
    return null
}

// --- Hidden Single -------------------------------------------------------------

fun hiddenSingle(board: SolverBoard): SolverStep? {
    // The first unit in UnitRef.ALL order with a one-spot digit wins; digits with zero spots are
    // skipped, not reported.
    for (unit in UnitRef.ALL) for (digit in 1..9) {
        val spots = spotsFor(board, unit, digit)
        if (spots.size != 1) continue
        val spot = spots[0]
        // Only report when it is genuinely hidden (the cell still has more than one candidate);
        // a cell whose sole candidate this is is a Naked Single, surfaced by that rule.
        if (board.candidatesAt(spot.row, spot.col).size == 1) continue
        return SolverStep(
            technique = Technique.HIDDEN_SINGLE,
            subject = listOf(spot),
            digits = listOf(digit),
            units = listOf(unit),
            placements = listOf(Placement(spot.row, spot.col, digit))
        )
    }
    return null
}

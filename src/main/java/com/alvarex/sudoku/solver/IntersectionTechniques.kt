package com.alvarex.sudoku.solver

/** Pointing: in a box, all remaining spots for a digit lie in one row or column,
 *  so the digit can be eliminated elsewhere along that line. */
internal fun pointing(board: SolverBoard): SolverStep? {
    for (box in 0 until 9) {
        val unit = UnitRef(UnitKind.BOX, box)
        for (digit in 1..9) {
            val spots = spotsFor(board, unit, digit)
            // Fewer than two spots gives no line to point along.
            if (spots.size < 2) continue
            val cover: UnitRef = when {
                // Two distinct cells in a box cannot share both row and column, so at most one
                // branch matches.
                spots.all { it.row == spots[0].row } -> UnitRef(UnitKind.ROW, spots[0].row)
                spots.all { it.col == spots[0].col } -> UnitRef(UnitKind.COLUMN, spots[0].col)
                else -> continue
            }
            val eliminations = spotsFor(board, cover, digit)
                .filter { it.box != box }
                .map { Elimination(it.row, it.col, digit) }
            // No eliminations means no progress, so scanning continues.
            if (eliminations.isEmpty()) continue
            return SolverStep(Technique.POINTING, units = listOf(unit, cover), digits = listOf(digit),
                eliminations = eliminations, subject = spots,
                patternMarks = patternMarks(board, spots, listOf(digit)))
        }
    }
    return null
}

/** Box/Line reduction (claiming): in a row/column, all remaining spots for a
 *  digit lie in one box, so the digit can be eliminated from the rest of that box. */
internal fun boxLineReduction(board: SolverBoard): SolverStep? {
    val lines = UnitRef.ALL.filter { it.kind != UnitKind.BOX }
    for (line in lines) {
        for (digit in 1..9) {
            val spots = spotsFor(board, line, digit)
            if (spots.size < 2) continue
            val box = spots[0].box
            // Spots spread over two or more boxes give no claim.
            if (!spots.all { it.box == box }) continue
            val boxUnit = UnitRef(UnitKind.BOX, box)
            val eliminations = spotsFor(board, boxUnit, digit)
                .filter { !line.contains(it) }
                .map { Elimination(it.row, it.col, digit) }
            if (eliminations.isEmpty()) continue
            return SolverStep(Technique.BOX_LINE, units = listOf(line, boxUnit), digits = listOf(digit),
                eliminations = eliminations, subject = spots,
                patternMarks = patternMarks(board, spots, listOf(digit)))
        }
    }
    return null
}

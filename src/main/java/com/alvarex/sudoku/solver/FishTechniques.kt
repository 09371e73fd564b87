package com.alvarex.sudoku.solver

/**
 * X-Wing / Swordfish finders. "Base" units are rows or columns that both contain
 * the digit in 2..size cells; those cells must all lie inside `size` shared cover
 * units, so the digit can be eliminated from the remaining cells of the covers.
 * Only fires when it actually removes candidates.
 */
internal fun fish(board: SolverBoard, size: Int, technique: Technique): SolverStep? {
    for (digit in 1..9) {
        for (baseType in listOf(UnitKind.ROW, UnitKind.COLUMN)) {
            val coverType = if (baseType == UnitKind.ROW) UnitKind.COLUMN else UnitKind.ROW
            val bases = (0 until 9).map { UnitRef(baseType, it) }.map { it to spotsFor(board, it, digit) }
            // A base with one spot is a single, not a fish; more than size spots cannot fit inside
            // size covers.
            val eligible = bases.filter { it.second.size in 2..size }
            if (eligible.size < size) continue
            for (baseCombo in combinations(eligible, size)) {
                val cells = baseCombo.flatMap { it.second }
                val coverIdx = cells.map { it.along(coverType) }.distinct()
                // The spots must span exactly size cover units; with size 2, rows 1 and 5 holding
                // the digit only in columns 3 and 7 give covers 3 and 7.
                if (coverIdx.size != size) continue
                val baseSet = baseCombo.map { it.first.index }.toSet()
                val covers = coverIdx.sorted().map { UnitRef(coverType, it) }
                // Any spot in a cover that lies outside the base units loses the digit.
                val eliminations = covers.flatMap { spotsFor(board, it, digit) }
                    .filter { it.along(baseType) !in baseSet }
                    .map { Elimination(it.row, it.col, digit) }
                if (eliminations.isEmpty()) continue
                return SolverStep(
                    technique = technique,
                    eliminations = eliminations,
                    units = baseCombo.map { it.first } + covers,
                    digits = listOf(digit),
                    subject = cells,
                    patternMarks = patternMarks(board, cells, listOf(digit)),
                    links = fishLinks(baseCombo.map { it.second }, covers),
                )
            }
        }
    }
    return null
}

private fun CellRef.along(kind: UnitKind): Int = if (kind == UnitKind.ROW) row else col

private fun fishLinks(baseSpots: List<List<CellRef>>, covers: List<UnitRef>): List<Link> {
    val links = mutableListOf<Link>()
    // Consecutive spots in each base, then in each cover, are chained for display.
    for (spots in baseSpots) for (i in 0 until spots.size - 1) links += Link(spots[i], spots[i + 1])
    for (cover in covers) {
        val cc = baseSpots.flatten().filter { cover.contains(it) }
        for (i in 0 until cc.size - 1) links += Link(cc[i], cc[i + 1])
    }
    return links
}

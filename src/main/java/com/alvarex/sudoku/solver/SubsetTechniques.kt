package com.alvarex.sudoku.solver

// ─────────────────────────────── SUBCONJUNTOS ───────────────────────────────

/**
 * Subconjuntos desnudos (pares, ternas…). [size] celdas en una misma unidad, no más de
 * [size] candidatos entre todas, y esos mismos candidatos fuera del resto de la unidad.
 */
fun nakedSubset(board: SolverBoard, size: Int, technique: Technique): SolverStep? {
    for (unit in UnitRef.ALL) {
        // Only empty cells with 2..size candidates qualify. A one-candidate cell is left out, and
        // a cell with more than size candidates cannot be in the subset.
        val group = unit.cells.filter { board.isEmpty(it.row, it.col) && board.candidatesAt(it.row, it.col).size in 2..size }
        // Fewer eligible cells than size means this unit cannot hold a subset.
        if (group.size < size) continue
        for (combo in combinations(group, size)) {
            val union = combo.flatMap { board.candidatesAt(it.row, it.col) }.toSet()
            // Example with size 3: cells {1,2}, {2,3} and {1,3} have the union {1,2,3}, which is
            // exactly 3.
            if (union.size != size) continue
            val others = unit.cells.filter { it !in combo }
            val eliminations = others.flatMap { cell ->
                union.filter { board.has(cell.row, cell.col, it) }.map { Elimination(cell.row, cell.col, it) }
            }
            // A subset that removes nothing is skipped. The first productive one, in UnitRef.ALL
            // order, is returned.
            if (eliminations.isNotEmpty()) {
                return SolverStep(technique, combo, union.sorted(),
                    units = listOf(unit), eliminations = eliminations,
                    patternMarks = patternMarks(board, combo, union))
            }
        }
    }
    return null
}

/**
 * Subconjuntos ocultos (el simétrico de los desnudos): [size] dígitos cuyas posiciones,
 * todas ellas dentro de un mismo grupo, se reducen a exactamente [size] celdas,
 * de las que se retiran el resto de candidatos.
 */
fun hiddenSubset(board: SolverBoard, size: Int, technique: Technique): SolverStep? {
    for (unit in UnitRef.ALL) {
        val spotsByDigit = (1..9).associateWith { digit -> spotsFor(board, unit, digit) }
        // A digit with a single spot is left out, and so is a digit with more spots than size.
        val digits = (1..9).filter { d -> spotsByDigit.getValue(d).let { it.size in 2..size } }
        if (digits.size < size) continue
        for (combo in combinations(digits, size)) {
            val cells = combo.flatMap { spotsByDigit.getValue(it) }.distinct()
            // The combined spots of the chosen digits must be exactly size cells. Example: 4 and
            // 7, both only in c1 and c5.
            if (cells.size != size) continue
            val eliminations = cells.flatMap { cell ->
                board.candidatesAt(cell.row, cell.col).filter { it !in combo }.map { Elimination(cell.row, cell.col, it) }
            }
            if (eliminations.isNotEmpty()) {
                return SolverStep(technique, cells, combo,
                    units = listOf(unit), eliminations = eliminations,
                    patternMarks = patternMarks(board, cells, combo))
            }
        }
    }
    return null
}

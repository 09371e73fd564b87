package com.alvarex.sudoku.solver

/*
 * Multi-colouring: for one digit, take the colour clusters with both colours present and
 * compare each ordered pair of them.
 *
 *  - Type 1 (multiColourLinked): if a cell of one colour in the first cluster sees a cell of
 *    one colour in the second, the two opposite colours can't both be false, so any candidate
 *    seeing both opposite colours is eliminated.
 *  - Type 2 (multiColourPinned): if a cell of one colour in the squeezed cluster sees both
 *    colours of the squeezer, that colour is false and all its cells lose the digit.
 */

fun multiColourPinned(
    board: SolverBoard
): SolverStep? = overClusterPairs(board) { digit, first, second ->
    type2(board, digit, first, second)
}

fun multiColourLinked(
    board: SolverBoard
): SolverStep? = overClusterPairs(board) { digit, first, second ->
    type1(board, digit, first, second)
}

/** For each ordered pair of 2+-coloured clusters in the same digit, return the first non-null rule(digit, first, second). */
private inline fun overClusterPairs(
    board: SolverBoard,
    rule: (digit: Int, first: Cluster, second: Cluster) -> SolverStep?
): SolverStep? {
    for (digit in 1..9) {
        // Only clusters holding both colours can drive either rule, because each rule needs a
        // colour's opposite.
        val multi = colourClusters(board, digit).filter { it.colors.size >= 2 }
        if (multi.size < 2) continue
        // Both (a, b) and (b, a) are tried, since type 2 treats its arguments unevenly as squeezed
        // and squeezer.
        for (a in multi) for (b in multi) {
            if (a === b) continue
            rule(digit, a, b)?.let { return it }
        }
    }
    return null
}

private fun type2(board: SolverBoard, digit: Int, squeezed: Cluster, squeezer: Cluster): SolverStep? {
    // Find a cell of either squeezed colour that sees both colours of the squeezer;
    // that whole squeezed colour is then false.
    var target: List<CellRef> = emptyList()
    var seedA: CellRef? = null
    for (color in 0..1) {
        val cells = squeezed.cells(color)
        val both = cells.firstOrNull { c ->
            squeezer.cells(0).any { c.sees(it) } && squeezer.cells(1).any { c.sees(it) }
        }
        if (both != null) {
            target = cells
            seedA = both
            break
        }
    }
    // No squeezed cell sees both squeezer colours, so this pair gives nothing.
    val a = seedA ?: return null
    // any squeezer colour-0 cell and colour-1 cell it sees (for the link prop)
    val anA = squeezer.cells(0).first { a.sees(it) }
    // Neither first call can throw, because seedA was chosen for seeing a cell of each squeezer
    // colour.
    val anB = squeezer.cells(1).first { a.sees(it) }
    val eliminations = target.map { Elimination(it.row, it.col, digit) }
    return step(
        digit, squeezer, squeezed, eliminations,
        links = listOf(Link(a, anA), Link(a, anB)),
        variant = "type2"
    )
}

private fun type1(board: SolverBoard, digit: Int, first: Cluster, second: Cluster): SolverStep? {
    // Find a cell of colour c1 in first that sees a cell of colour c2 in second; candidates
    // seeing both opposite colours (1 - c1 in first, 1 - c2 in second) are removed.
    for (c1 in 0..1) for (c2 in 0..1) {
        val pair = first.cells(c1).firstNotNullOfOrNull { a ->
            second.cells(c2).firstOrNull { b -> a.sees(b) }?.let { a to it }
        } ?: continue
        val traps = listOf(first.cells(1 - c1), second.cells(1 - c2))
        // Only cells still holding the digit qualify, and each must see at least one cell of each
        // trap colour.
        val removed = ALL_CELLS.filter { board.has(it.row, it.col, digit) && traps.all { t -> t.any(it::sees) } }
            .map { Elimination(it.row, it.col, digit) }
        // A link that eliminates nothing is skipped so later colour combinations still get tried.
        if (removed.isEmpty()) continue
        return step(
            digit, second, first, removed,
            links = listOf(Link(pair.first, pair.second)),
            variant = "type1"
        )
    }
    return null
}

private fun step(
    digit: Int,
    main: Cluster,
    other: Cluster,
    eliminations: List<Elimination>,
    links: List<Link>,
    variant: String
): SolverStep = SolverStep(
    technique = Technique.MULTI_COLOUR,
    subject = main.colors.keys.toList() + other.colors.keys.toList(),
    digits = listOf(digit),
    eliminations = eliminations,
    patternMarks = main.marks(digit, HintRole.PATTERN, HintRole.PATTERN_ALT) +
        other.marks(digit, HintRole.PATTERN_B, HintRole.PATTERN_B_ALT),
    links = (main.links + other.links).map { Link(it.first, it.second) } + links,
    variant = variant
)

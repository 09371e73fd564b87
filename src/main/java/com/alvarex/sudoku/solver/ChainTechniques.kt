/*
 * Searches a candidate board for three chain-based eliminations, each returning the first
 * SolverStep found or null. yWing and xyChain work on the list of two-candidate cells, and xyChain
 * hands its depth-first walk to extend under a shared check budget. xChain builds strong links per
 * digit and groups them through colourClusters and colorFrom into two-coloured clusters. It then
 * tries wrap before trap on each cluster, and chainStep packs either result. Cell scans go through
 * allCells, which returns the fixed row-major list ALL_CELLS.
 */
package com.alvarex.sudoku.solver

// Per-length cap on how many neighbour checks the XY-Chain search may spend.
private const val BUDGET = 60_000
/**
 * Longest path, counted in cells, that xyChain tries.
 */
private const val MAX_CHAIN = 8
/**
 * Shortest chain accepted; also the first length tried and the fewest two-candidate cells needed
 * to search at all.
 */
private const val MIN_CHAIN = 4

/** Y-Wing: a bivalue pivot {a,b} with bivalue wings {a,c} and {b,c}; cells seeing both wings lose c. */
fun yWing(board: SolverBoard): SolverStep? {
    val bivalue = allCells().filter { board.candidatesAt(it.row, it.col).size == 2 }
    for (ref in bivalue) {
        val pair = board.candidatesAt(ref.row, ref.col).toList()
        val a = pair[0]
        val b = pair[1]
        // Only two-candidate cells that see the pivot can be wings, and the same list serves both
        // wing loops.
        val seers = bivalue.filter { it.sees(ref) }
        for (refY in seers) {
            val yCands = board.candidatesAt(refY.row, refY.col)
            if (!yCands.contains(a)) continue
            // For wing {a,c}, c is the wing's digit other than a; if c equals b the wing repeats
            // the pivot's pair, so it is skipped.
            val c = yCands.first { it != a }
            if (c == b) continue

            for (refZ in seers) {
                if (refZ == refY) continue
                val zCands = board.candidatesAt(refZ.row, refZ.col)
                // Since refZ has exactly two candidates, passing both tests means it is exactly
                // {b,c}.
                if (!zCands.contains(b) || !zCands.contains(c)) continue

                // Both wings hold c, so any cell seeing both wings loses c; the three pattern
                // cells are left out.
                val others = allCells().filter { it != ref && it != refY && it != refZ }
                val eliminations = others.filter { target ->
                    board.has(target.row, target.col, c) && target.sees(refY) && target.sees(refZ)
                }.map { Elimination(it.row, it.col, c) }

                if (eliminations.isNotEmpty()) {
                    return SolverStep(
                        technique = Technique.Y_WING,
                        subject = listOf(ref, refY, refZ),
                        digits = listOf(c),
                        eliminations = eliminations,
                        patternMarks = patternMarks(board, listOf(ref, refY, refZ), listOf(a, b, c)),
                        links = listOf(Link(ref, refY), Link(ref, refZ)),
                    )
                }
            }
        }
    }
    return null
}

/** XY-Chain: a chain of bivalue cells that starts and ends on digit z; cells seeing both ends lose z. */
fun xyChain(board: SolverBoard): SolverStep? {
    val bivalue = allCells().filter { board.candidatesAt(it.row, it.col).size == 2 }
    if (bivalue.size < MIN_CHAIN) return null
    // Each maximum length gets a fresh budget, shared by every start cell and digit within that
    // round.
    for (maxLen in MIN_CHAIN..MAX_CHAIN) {
        val budget = intArrayOf(BUDGET)
        for (start in bivalue) {
            for (z in board.candidatesAt(start.row, start.col)) {
                // For a start {z,x}, the chain leaves the start through x, the digit that is not
                // z.
                val carried = board.candidatesAt(start.row, start.col).first { it != z }
                extend(board, bivalue, start, z, carried, listOf(start), maxLen, budget)?.let { return it }
            }
        }
    }
    return null
}

private fun extend(
    board: SolverBoard,
    bivalue: List<CellRef>,
    start: CellRef,
    z: Int,
    carried: Int,
    path: List<CellRef>,
    maxLen: Int,
    budget: IntArray,
): SolverStep? {
    // The path is full at maxLen cells: with maxLen 4, a 3-cell path may still add one more cell,
    // while a 4-cell path stops.
    if (path.size >= maxLen || budget[0] <= 0) return null
    val tail = path.last()
    for (next in bivalue) {
        // Each neighbour examined costs one unit, and the counter is shared by reference across
        // all recursive calls and start cells.
        if (budget[0]-- <= 0) return null
        if (next in path || !next.sees(tail)) continue
        val cands = board.candidatesAt(next.row, next.col)
        // A link must pass the carried digit, so next has to hold it; its other digit becomes the
        // new carried value.
        if (carried !in cands) continue
        val newCarried = cands.first { it != carried }
        val newPath = path + next

        // When the far end's other digit is z, one end of the chain must be z, so cells seeing
        // both start and next lose z. For example, start {5,7} with z=5 carries 7 to {7,2}, then
        // {2,3}, then {3,5}, which leaves 5 = z after four cells.
        if (newCarried == z && newPath.size >= MIN_CHAIN) {
            val eliminations = allCells().filter { cell ->
                cell !in newPath && board.has(cell.row, cell.col, z) &&
                    cell.sees(start) && cell.sees(next)
            }.map { Elimination(it.row, it.col, z) }
            if (eliminations.isNotEmpty()) {
                return SolverStep(
                    technique = Technique.XY_CHAIN,
                    subject = newPath,
                    digits = listOf(z),
                    eliminations = eliminations,
                    patternMarks = patternMarks(board, newPath, listOf(z)),
                    links = newPath.zipWithNext(::Link),
                )
            }
        }
        // Otherwise keep walking; the first step found anywhere down the recursion is returned
        // unchanged.
        extend(board, bivalue, start, z, newCarried, newPath, maxLen, budget)?.let { return it }
    }
    return null
}

/** X-Chain, via two-colour coloring rules on the strong-link graph. */
fun xChain(board: SolverBoard): SolverStep? {
    for (digit in 1..9) {
        for (cluster in colourClusters(board, digit)) {
            // Clusters with fewer than three coloured cells are skipped.
            if (cluster.colors.size < 3) continue
            wrap(board, digit, cluster)?.let { return it }
            trap(board, digit, cluster)?.let { return it }
        }
    }
    return null
}

private fun wrap(board: SolverBoard, digit: Int, cluster: Cluster): SolverStep? {
    // Two cells of the same colour that see each other cannot both hold the digit, so every cell
    // of that colour loses it.
    for (color in 0..1) {
        val cells = cluster.cells(color)
        for (a in cells) for (b in cells) {
            if (!a.sees(b)) continue
            val eliminations = cells.map { Elimination(it.row, it.col, digit) }
            return chainStep(board, digit, cluster, eliminations, "wrap")
        }
    }
    return null
}

private fun trap(board: SolverBoard, digit: Int, cluster: Cluster): SolverStep? {
    val zeros = cluster.cells(0)
    val ones = cluster.cells(1)
    // A cell outside the cluster that sees a cell of each colour loses the digit, since one of the
    // two colours must be true.
    val eliminations = allCells().filter { other ->
        other !in cluster.colors.keys && board.has(other.row, other.col, digit) &&
            zeros.any { other.sees(it) } && ones.any { other.sees(it) }
    }.map { Elimination(it.row, it.col, digit) }
    if (eliminations.isEmpty()) return null
    return chainStep(board, digit, cluster, eliminations, "trap")
}

private fun chainStep(
    board: SolverBoard,
    digit: Int,
    cluster: Cluster,
    eliminations: List<Elimination>,
    variant: String,
): SolverStep = SolverStep(
    technique = Technique.X_CHAIN,
    subject = cluster.colors.keys.toList(),
    digits = listOf(digit),
    eliminations = eliminations,
    patternMarks = cluster.marks(digit, HintRole.PATTERN, HintRole.PATTERN_ALT),
    links = cluster.links.map { Link(it.first, it.second) },
    variant = variant,
)

/** Group the strong-link graph for [digit] into its connected two-colourings. */
fun colourClusters(board: SolverBoard, digit: Int): List<Cluster> {
    val links = strongLinks(board, digit)
    if (links.isEmpty()) return emptyList()
    val neighbours = mutableMapOf<CellRef, MutableList<CellRef>>()
    for ((a, b) in links) {
        neighbours.getOrPut(a) { mutableListOf() }.add(b)
        neighbours.getOrPut(b) { mutableListOf() }.add(a)
    }
    val visited = mutableSetOf<CellRef>()
    val clusters = mutableListOf<Cluster>()
    // Cells already visited from an earlier seed, including those from a rejected odd cycle, are
    // not seeded again.
    for (seed in neighbours.keys) {
        if (seed in visited) continue
        val colors = colorFrom(seed, neighbours, visited)
        if (colors.isEmpty()) continue // odd cycle — not a valid cluster
        // Keep only the links whose ends both lie in this cluster.
        clusters += Cluster(colors, links.filter { it.first in colors && it.second in colors })
    }
    return clusters
}

private fun strongLinks(board: SolverBoard, digit: Int): List<Pair<CellRef, CellRef>> {
    val out = linkedSetOf<Pair<CellRef, CellRef>>()
    for (unit in UnitRef.ALL) {
        val spots = spotsFor(board, unit, digit)
        if (spots.size != 2) continue
        val (p, q) = spots
        // Each pair is ordered row-major, so the same two cells found through a row and through
        // its box give one entry in the linked set.
        out += if (p.row < q.row || (p.row == q.row && p.col < q.col)) p to q else q to p
    }
    return out.toList()
}

/** BFS a 2-colouring from [start]; an empty map means an odd cycle (not a cluster). */
private fun colorFrom(
    start: CellRef,
    neighbours: Map<CellRef, MutableList<CellRef>>,
    visited: MutableSet<CellRef>,
): Map<CellRef, Int> {
    val colors = mutableMapOf(start to 0)
    visited += start
    val queue = ArrayDeque(listOf(start))
    while (queue.isNotEmpty()) {
        val cell = queue.removeFirst()
        // Neighbours get the opposite colour, and a neighbour already holding the same colour as
        // cell means an odd cycle.
        val next = 1 - colors.getValue(cell)
        for (nb in neighbours[cell].orEmpty()) {
            val existing = colors[nb]
            if (existing == null) {
                colors[nb] = next
                visited += nb
                queue.addLast(nb)
            } else if (existing != next) {
                return emptyMap()
            }
        }
    }
    return colors
}

val ALL_CELLS = (0 until 9).flatMap { r -> (0 until 9).map { c -> CellRef(r, c) } }

private fun allCells(): List<CellRef> = ALL_CELLS

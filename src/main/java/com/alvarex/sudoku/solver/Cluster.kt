/*
 * Holds one digit's colouring of cells, 0 or 1, together with the links inside the cluster. It
 * lists cells by colour and turns them into hint marks, choosing the role by colour.
 */
package com.alvarex.sudoku.solver

/** A two-coloured strong-link cluster for one digit. */
class Cluster(
    val colors: Map<CellRef, Int>,
    val links: List<Pair<CellRef, CellRef>>,
) {
    fun cells(color: Int) = colors.filter { it.value == color }.keys.toList()

    fun marks(digit: Int, first: HintRole, second: HintRole) =
        colors.map { (cell, c) ->
            CandidateMark(cell.row, cell.col, digit, if (c == 0) first else second)
        }
}

package com.alvarex.sudoku.solver

/** A line drawn between two cells of a hint, e.g. a strong link of a chain. */
data class Link(val from: CellRef, val to: CellRef)

package com.alvarex.sudoku.solver

/** A cell coordinate with helpers. */
data class CellRef(val row: Int, val col: Int) {
    /**
     * Shown one-based: (0,8) gives R1C9.
     */
    val label get() = "R${row + 1}C${col + 1}"

    /**
     * Boxes 0-8 row-major; (3,4) gives box 4.
     */
    val box get() = (row / 3) * 3 + col / 3

    /** True when this cell shares a row, column, or box with [other]. */
    fun sees(other: CellRef) = this != other &&
        (row == other.row || col == other.col || box == other.box)
}

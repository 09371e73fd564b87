package com.alvarex.sudoku.solver

import com.alvarex.sudoku.i18n.tr

data class UnitRef(val kind: UnitKind, val index: Int) {

    // The nine cells of this unit, in row-major order.
    val cells: List<CellRef>
        get() = when (kind) {
            // The list is rebuilt on every access, not cached.
            UnitKind.ROW -> (0 until 9).map { CellRef(index, it) }
            UnitKind.COLUMN -> (0 until 9).map { CellRef(it, index) }
            UnitKind.BOX -> (0 until 9).map {
                // Box b starts at row 3*(b/3), column 3*(b%3); box 5 with it = 4 gives cell (4,
                // 7).
                CellRef(3 * (index / 3) + it / 3, 3 * (index % 3) + it % 3)
            }
        }

    fun contains(cell: CellRef): Boolean = when (kind) {
        UnitKind.ROW -> cell.row == index
        UnitKind.COLUMN -> cell.col == index
        UnitKind.BOX -> cell.box == index
    }

    // A short, localisable label ("row 3").
    val label: String get() = tr("solver.unit.${kind.name.lowercase()}", index + 1)

    companion object {
        // All 27 units, rows first, then columns, then boxes.
        val ALL: List<UnitRef> = buildList {
            // Kinds follow enum order, so each unit sits at position kind.ordinal * 9 + index.
            UnitKind.entries.forEach { kind -> for (index in 0 until 9) add(UnitRef(kind, index)) }
        }
    }
}

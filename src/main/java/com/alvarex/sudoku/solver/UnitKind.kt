package com.alvarex.sudoku.solver

// A unit is one of the three groups every cell belongs to: row, column, 3×3 box.
enum class UnitKind { ROW, COLUMN, BOX }

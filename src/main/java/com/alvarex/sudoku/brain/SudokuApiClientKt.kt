@file:JvmName("SudokuApiClientKt")

package com.alvarex.sudoku.brain

import com.badlogic.gdx.utils.JsonValue

/** Reads `{"puzzle": [[..]x9], "solution": [[..]x9]}` into a grid. */
fun gridFromJson(root: JsonValue): SudokuGrid {
    val puzzle = readGrid(root.get("puzzle"))
    // An absent or JSON-null solution reaches fromPuzzle as null.
    val solution = readOptionalGrid(root.get("solution"))
    return SudokuGrid.fromPuzzle(puzzle, solution)
}

fun readOptionalGrid(gridJson: JsonValue?): Array<IntArray>? =
    if (gridJson == null || gridJson.isNull) null else readGrid(gridJson)

/**
 * Reads exactly the first 9 rows and the first 9 values of each row, and any extra entries are
 * ignored.
 */
fun readGrid(gridJson: JsonValue): Array<IntArray> =
    Array(9) { r ->
        val row = gridJson[r]
        IntArray(9) { c -> row.getInt(c) }
    }

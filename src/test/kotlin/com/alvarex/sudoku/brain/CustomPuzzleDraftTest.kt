/*
 * Builds a custom puzzle from a solved grid and walks CustomPuzzleDraft.validate through too few
 * givens, ready, conflicts, a full grid and a cleared draft.
 */
package com.alvarex.sudoku.brain

import com.alvarex.sudoku.solvedGrid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CustomPuzzleDraftTest {
    @Test
    fun `validation reports conflicts, too few givens, a full grid and ready`() {
        val solution = solvedGrid()
        val draft = CustomPuzzleDraft()
        // i / 9 and i % 9 fill the first 16 cells in row order: all of row 0 and columns 0 to 6 of
        // row 1.
        for (i in 0 until 16) draft.toggle(i / 9, i % 9, solution[i / 9][i % 9])
        assertEquals(CustomPuzzleDraft.Validation.TooFewGivens(16), draft.validate())
        // The 17th given is enough to reach Ready, so the threshold lies between 16 and 17.
        draft.toggle(8, 8, solution[8][8])
        assertEquals(CustomPuzzleDraft.Validation.Ready, draft.validate())
        // A digit repeated in its row conflicts, whatever the count.
        draft.toggle(8, 7, solution[8][8])
        assertEquals(CustomPuzzleDraft.Validation.Conflicts, draft.validate())
        draft.erase(8, 7)
        // Fills every cell that is still empty with its solution digit, leaving no empty cell.
        for (r in 0 until 9) for (c in 0 until 9) if (draft.valueAt(r, c) == 0) draft.toggle(r, c, solution[r][c])
        assertEquals(CustomPuzzleDraft.Validation.NoEmptyCells, draft.validate())
        draft.clear()
        assertEquals(CustomPuzzleDraft.Validation.TooFewGivens(0), draft.validate())
    }
}

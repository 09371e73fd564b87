/*
 * Plays SudokuGame on a puzzle that is the solved test grid with row 0 and cell (1,0) emptied,
 * checking placement results, mistakes, notes, erase, undo and the win and game-over states. With
 * only ten empty cells, the right answer and the end of the game are easy to reach and reason
 * about.
 */
package com.alvarex.sudoku.brain

import com.alvarex.sudoku.solvedGrid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SudokuGameTest {
    private val solution = solvedGrid()

    /** The solution with the first row and cell (1,0) left empty. */
    private fun newGame() = SudokuGame().apply {
        val puzzle = Array(9) { r -> IntArray(9) { c -> if (r == 0 || (r == 1 && c == 0)) 0 else solution[r][c] } }
        loadPuzzle(SudokuGrid.fromPuzzle(puzzle, solution))
    }

    /**
     * Next digit with 9 wrapping to 1, so it always differs from the answer; for an answer of 9 it
     * gives 1.
     */
    private fun wrongDigit(r: Int, c: Int) = solution[r][c] % 9 + 1

    @Test
    fun `right and wrong placements, the third mistake ends the game`() {
        val game = newGame()
        game.selectCell(0, 0)
        assertEquals(SudokuGame.EntryResult.Placed(false), game.enterDigit(wrongDigit(0, 0)))
        assertEquals(1, game.mistakes)
        assertEquals(SudokuGame.EntryResult.Placed(true), game.enterDigit(solution[0][0]))
        // A correct cell is locked.
        assertEquals(SudokuGame.EntryResult.Ignored, game.enterDigit(wrongDigit(0, 0)))
        game.selectCell(0, 1)
        game.enterDigit(wrongDigit(0, 1))
        assertTrue(game.isRunning)
        // A second wrong digit, different from the first, making the third mistake after (0,0) and
        // the first try at (0,1).
        game.enterDigit(wrongDigit(0, 1) % 9 + 1)
        assertEquals(3, game.mistakes)
        assertEquals(GameState.GAME_OVER, game.state)
    }

    @Test
    fun `notes, auto-notes, a placement clearing peer notes, erase and undo`() {
        val game = newGame()
        val digit = solution[0][0]
        game.autoFillNotes()
        assertTrue(game.autoNotesUsed)
        // Row 1 is full apart from (1,0), so its only candidate is the missing answer; column 5 is
        // full apart from row 0, which gives (0,5) a single note too.
        assertEquals(setOf(solution[1][0]), game.grid.notesAt(1, 0))
        assertEquals(setOf(solution[0][5]), game.grid.notesAt(0, 5))

        game.selectCell(0, 5)
        game.toggleInputMode()
        // digit is the answer for (0,0), which is not the answer at (0,5), so in note mode it is
        // added to that cell's single note.
        assertEquals(SudokuGame.EntryResult.NoteToggled(digit), game.enterDigit(digit))
        assertEquals(setOf(solution[0][5], digit), game.grid.notesAt(0, 5))
        game.toggleInputMode()

        game.selectCell(0, 0)
        game.enterDigit(digit)
        // (0,5) shares row 0 with (0,0), so placing the digit removes it from that peer's notes,
        // and undo must bring both the value and the note back.
        assertFalse(game.grid.notesAt(0, 5).contains(digit))
        assertTrue(game.undo())
        assertEquals(0, game.grid.valueAt(0, 0))
        assertTrue(game.grid.notesAt(0, 5).contains(digit))

        // A wrong digit, so the cell is not locked and eraseSelected may clear it.
        game.enterDigit(wrongDigit(0, 0))
        assertTrue(game.eraseSelected())
        assertEquals(0, game.grid.valueAt(0, 0))
        // Givens are neither erased nor overwritten.
        game.selectCell(5, 5)
        assertFalse(game.eraseSelected())
        assertEquals(SudokuGame.EntryResult.Ignored, game.enterDigit(wrongDigit(5, 5)))
    }

    @Test
    fun `filling every empty cell wins`() {
        val game = newGame()
        // Row 0 is filled first; (1,0) is then the only empty cell, so that placement must switch
        // the state to SOLVED.
        for (c in 0 until 9) { game.selectCell(0, c); game.enterDigit(solution[0][c]) }
        assertTrue(game.isRunning)
        game.selectCell(1, 0)
        game.enterDigit(solution[1][0])
        assertEquals(GameState.SOLVED, game.state)
        assertEquals(0, game.mistakes)
    }
}

package com.alvarex.sudoku.screens.game

import com.alvarex.sudoku.brain.SelectionOrder
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.solver.SolverHint

/**
 * Keeps [layout] mirroring [game]. Owns the notes-visibility toggle, the one
 * bit of view state that doesn't belong on [SudokuGame].
 *
 * Callers that change `game` use one of the `refresh*` / `sync*` helpers here
 * to update the widgets.
 */
class GamePresenter(val game: SudokuGame, val layout: GameLayout) {

    // Whether the per-cell pencil-mark notes are drawn.
    var notesVisible: Boolean = true
        private set

    fun refreshBoard() {
        layout.board.setGrid(game.grid)
    }

    fun syncActiveDigit() {
        // Digit-first mode: highlight whatever the paint tool is armed with.
        // Cell-first mode: highlight the selected cell's digit (or none if
        // nothing is selected).
        val highlighted = if (game.selectionOrder == SelectionOrder.DIGIT_FIRST) {
            game.armedDigit
        } else if (game.hasSelection) {
            game.grid.valueAt(game.selectedRow, game.selectedCol)
        } else {
            0
        }
        layout.board.setActiveDigit(highlighted)
    }

    /** Shows the hint on the board and highlights its focus digit on the number pad. */
    fun showSolverHint(hint: SolverHint?) {
        layout.board.setSolverHint(hint)
        // A null hint passes 0, which clears the pad's hint highlight.
        layout.numberPad.setHintDigit(hint?.focusDigit ?: 0)
    }

    fun updatePadStyles() {
        for (digit in 1..9) {
            // A digit counts as complete once at least 9 cells hold it correctly, which is all of
            // its cells on a 9x9 board.
            layout.numberPad.setCompleted(digit, game.countCorrectlyPlaced(digit) >= 9)
        }
    }

    fun refreshMistakes() {
        // The mistake counter is hidden for custom puzzles.
        layout.topBar.setMistakesVisible(!game.isCustom)
        layout.topBar.setMistakes(game.mistakes)
    }

    fun refreshTimer() {
        layout.topBar.setTimerText(formatClock(game.elapsedSeconds))
    }

    /**
     * This leaves the mistake counter alone; callers that can change mistakes also call
     * refreshMistakes.
     */
    fun refreshAfterMove() {
        refreshBoard()
        syncActiveDigit()
        updatePadStyles()
    }

    fun clearPendingInput() {
        // Visual reset only: drops the board selection, the armed digit on the
        // pad and the digit highlight; `game` itself is left untouched.
        layout.board.clearSelection()
        layout.numberPad.setArmedDigit(0)
        layout.board.setActiveDigit(0)
    }

    fun setNotesVisible(visible: Boolean) {
        notesVisible = visible
        layout.actionBar.setShowNotes(visible)
        layout.board.setNotesVisible(visible)
    }

    fun toggleNotesVisible() = setNotesVisible(!notesVisible)

    /** Pushes the initial widget state. */
    fun applyEntryDefaults() {
        layout.actionBar.setNotesActive(false)
        layout.actionBar.setDigitFirst(game.selectionOrder == SelectionOrder.DIGIT_FIRST)
        // Re-applying the current value pushes it to the action bar and the board.
        setNotesVisible(notesVisible)
    }
}

/**
 * Formats an elapsed duration as `MM:SS`. Negative or fractional input
 * is clamped to a non-negative integer second count.
 */
fun formatClock(totalSeconds: Float): String {
    val sec = totalSeconds.toInt().coerceAtLeast(0)
    val m = sec / 60
    // For example, 3725.9 becomes 3725 s, which prints as "62:05"; minutes are not capped and
    // there is no hours field.
    val s = sec % 60
    return "%02d:%02d".format(m, s)
}

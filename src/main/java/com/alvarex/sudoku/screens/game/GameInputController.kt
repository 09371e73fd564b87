/*
 * Turns taps on the board, number pad and action bar into changes to the SudokuGame held by
 * GamePresenter. After each change it asks the presenter to redraw the affected widgets and
 * restarts the solver. When room.socket is present, cell selections and digit presses are echoed
 * to it. Value placements and erasures are then sent to the socket instead of being applied
 * locally. Selection order decides the flow: in digit-first mode a pad tap arms a digit and a cell
 * tap places it, while in cell-first mode a cell tap selects and a pad tap places.
 */
package com.alvarex.sudoku.screens.game

import com.alvarex.sudoku.brain.GameState
import com.alvarex.sudoku.brain.InputMode
import com.alvarex.sudoku.brain.SelectionOrder
import com.alvarex.sudoku.brain.SudokuGame

/**
 * Translates player gestures into game moves.
 *
 * In a room, value placements and erasures are sent over the room socket;
 * otherwise they are applied to `presenter.game` directly and the view is
 * refreshed. A finished puzzle is reported via [onGameOver] / [onSolved].
 */
class GameInputController(
    private val presenter: GamePresenter,
    private val room: RoomGameController,
    private val solver: SolverController,
) {
    /**
     * Called after a local value entry leaves the game in GAME_OVER; it does nothing until the
     * screen assigns it.
     */
    var onGameOver: () -> Unit = {}

    var onSolved: () -> Unit = {}

    /**
     * Both getters read through presenter on every access instead of caching the game or layout.
     */
    private val game get() = presenter.game
    private val layout get() = presenter.layout

    fun onCellTapped(row: Int, col: Int) {
        // Digit-first example: with 5 armed, tapping (2, 3) selects that cell, echoes the
        // selection and places 5 there; with nothing armed (0), the tap is dropped without
        // selecting anything.
        if (game.selectionOrder == SelectionOrder.DIGIT_FIRST) {
            val armedDigit = game.armedDigit
            if (armedDigit != 0 && game.selectCell(row, col)) {
                layout.board.setSelection(row, col)
                room.socket?.sendSelect(row, col)
                enterDigit(armedDigit)
            }
            return
        }
        if (game.selectCell(row, col)) {
            layout.board.setSelection(row, col)
            room.socket?.sendSelect(row, col)
            presenter.syncActiveDigit()
        }
    }

    fun onDigitButtonTapped(digit: Int) {
        if (game.selectionOrder == SelectionOrder.DIGIT_FIRST) {
            game.toggleArmedDigit(digit)
            // The second argument tells the room whether a digit is still armed after the toggle.
            room.socket?.sendPress(digit, game.armedDigit != 0)
            // Arming a digit is not a placement: drop the cell selection so
            // the next tap places the armed digit.
            game.deselectCell()
            layout.board.clearSelection()
            layout.numberPad.setArmedDigit(game.armedDigit)
            presenter.syncActiveDigit()
        } else {
            room.socket?.sendPress(digit)
            enterDigit(digit)
        }
    }

    private fun enterDigit(digit: Int) {
        val ws = room.socket
        // Only value entries are sent to the room; in notes mode, or with no socket, the digit is
        // applied to the local game.
        if (ws != null && game.inputMode == InputMode.VALUE) {
            if (isSelectionEditable()) {
                ws.sendPlace(game.selectedRow, game.selectedCol, digit)
            }
        } else {
            val result = game.enterDigit(digit)
            // An ignored entry returns before any redraw or solver restart.
            if (result is SudokuGame.EntryResult.Ignored) return
            presenter.refreshBoard()
            presenter.syncActiveDigit()
            solver.restartAfterPlayerMove()
            // A note toggle doesn't touch mistakes or completion.
            if (result is SudokuGame.EntryResult.NoteToggled) return
            presenter.refreshMistakes()
            presenter.updatePadStyles()
            when (game.state) {
                GameState.GAME_OVER -> onGameOver()
                GameState.SOLVED -> onSolved()
                else -> {}
            }
        }
    }

    fun onErase() {
        val ws = room.socket
        // In a room, erasing is sent as placing 0 at the selected cell, under the same editability
        // check as placements.
        if (ws != null) {
            if (isSelectionEditable()) {
                ws.sendPlace(game.selectedRow, game.selectedCol, 0)
            }
        } else if (game.eraseSelected()) {
            presenter.refreshBoard()
            presenter.syncActiveDigit()
            presenter.updatePadStyles()
            solver.restartAfterPlayerMove()
        }
    }

    fun onUndo() {
        if (room.socket != null) return  // undo only in local games
        // A failed undo leaves the view and the solver untouched.
        if (!game.undo()) return
        presenter.refreshAfterMove()
        presenter.refreshMistakes()
        solver.restartAfterPlayerMove()
    }

    fun onAutoNotes() {
        // Notes are filled in locally only, and nothing is sent to the room.
        if (!room.allowsAutoNotes) return
        game.autoFillNotes()
        presenter.refreshBoard()
        solver.restartAfterPlayerMove()
    }

    fun onToggleNotesMode() {
        game.toggleInputMode()
        layout.actionBar.setNotesActive(game.inputMode == InputMode.NOTES)
    }

    fun onToggleSelectionOrder() {
        game.toggleSelectionOrder()
        layout.actionBar.setDigitFirst(game.selectionOrder == SelectionOrder.DIGIT_FIRST)
        layout.numberPad.setArmedDigit(game.armedDigit)
        // Switching modes drops any cell selection on both the game and the board, then resyncs
        // the highlighted digit.
        game.deselectCell()
        layout.board.clearSelection()
        presenter.syncActiveDigit()
    }

    fun onToggleShowNotes() {
        presenter.toggleNotesVisible()
    }

    // Selection editing only applies to a real (non-given) cell not already placed correctly.
    private fun isSelectionEditable(): Boolean {
        if (!game.hasSelection) return false
        if (game.grid.isGiven(game.selectedRow, game.selectedCol)) return false
        return !game.grid.isCorrectAt(game.selectedRow, game.selectedCol)
    }
}

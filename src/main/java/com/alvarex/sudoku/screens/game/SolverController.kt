package com.alvarex.sudoku.screens.game

import com.alvarex.sudoku.brain.GameState
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.solver.SolverOutcome
import com.alvarex.sudoku.solver.SolverSession
import com.alvarex.sudoku.solver.SolverStep

/**
 * The built-in technique coach, driven from the game screen's solver row. While open it owns a
 * [SolverSession] that replays the worksheet one technique at a time and projects the worksheet's
 * reached state onto the real board through [SudokuGame.applySolverState].
 *
 * [advance]/[rewind] report either a projected step (handed to the panel for display) or a message
 * through [layout]'s `solverPanel`.
 */
class SolverController(private val presenter: GamePresenter) {

    private val game: SudokuGame get() = presenter.game
    private val layout: GameLayout get() = presenter.layout

    private var session: SolverSession? = null
    private var available = true

    /** Fired when a step applied by the coach leaves the board solved. */
    var onSolved: () -> Unit = {}

    /** Open the coach at the current state of the puzzle and show its first step.
     *  Notes are switched on because the coach writes candidates onto the board. */
    fun open() {
        // Opening is a no-op while the coach is disabled or the game is not running, so no session
        // exists in either case.
        if (!available || !game.isRunning) return
        clearPlayerSelection()
        if (!presenter.notesVisible) presenter.setNotesVisible(true)
        // The worksheet starts from the board's values only; the board's current notes are not
        // passed in.
        val s = SolverSession(game.grid.valuesSnapshot())
        session = s
        // Projecting first puts the worksheet's starting state on the board, because a Suggested
        // outcome from advance shows the step without projecting.
        project(s)
        advance()
    }

    /** Apply the next technique of the open coach and project it. */
    fun advance() {
        val s = session ?: return
        clearPlayerSelection()
        // Only Applied changes the board. Suggested only previews the step, so the board keeps its
        // previous state until the next advance.
        when (val outcome = s.next()) {
            is SolverOutcome.Suggested -> showStep(s, outcome.step)
            is SolverOutcome.Applied -> {
                project(s)
                presenter.showSolverHint(null)
                layout.solverPanel.showStep(
                    outcome.step.title, tr("solver.applied"), outcome.step.summary,
                    s.canStepBack, pending = false,
                )
                // This is checked after projecting, because applySolverState is what can place the
                // last digit.
                if (game.state == GameState.SOLVED) {
                    // The coach has placed the final digit: fold the panel and report the solve.
                    close()
                    onSolved()
                }
            }
            SolverOutcome.Solved -> showMessage(tr("solver.doneTitle"), tr("solver.doneDetail"), s)
            SolverOutcome.NoTechnique -> showMessage(tr("solver.stuckTitle"), tr("solver.stuckDetail"), s)
            SolverOutcome.Contradiction ->
                showMessage(tr("solver.contradictionTitle"), tr("solver.contradictionDetail"), s)
            SolverOutcome.AtStart -> Unit
        }
    }

    /** Step back one technique, re-project and show that step again. */
    fun rewind() {
        val s = session ?: return
        val outcome = s.back()
        // Any outcome other than Suggested leaves the board, selection and panel untouched.
        if (outcome !is SolverOutcome.Suggested) return
        clearPlayerSelection()
        project(s)
        showStep(s, outcome.step)
    }

    /** Close the coach and return the board to manual play. */
    fun close() {
        session = null
        presenter.showSolverHint(null)
        layout.solverPanel.collapse()
    }

    /** The player changed the board while the coach was open — discard the stale worksheet and
     *  start over from the player's state. */
    fun restartAfterPlayerMove() {
        // The board already holds the player's state, so nothing is projected. The first step only
        // appears on the next advance.
        if (session == null) return
        session = SolverSession(game.grid.valuesSnapshot())
        presenter.showSolverHint(null)
        layout.solverPanel.showMessage(tr("solver.readyTitle"), tr("solver.readyDetail"), canStepBack = false)
    }

    /** Enables or disables the coach; either way an open session is closed. */
    fun setAvailable(value: Boolean) {
        available = value
        // This runs even when no session is open, so the panel always collapses.
        close()
        layout.setSolverRowVisible(value)
    }

    private fun clearPlayerSelection() {
        game.clearSelection()
        presenter.clearPendingInput()
    }

    private fun showStep(session: SolverSession, step: SolverStep) {
        presenter.showSolverHint(step.hint)
        layout.solverPanel.showStep(step.title, step.detail, step.summary, session.canStepBack, pending = true)
    }

    private fun showMessage(title: String, detail: String, session: SolverSession) {
        presenter.showSolverHint(null)
        layout.solverPanel.showMessage(title, detail, session.canStepBack)
    }

    /** Projects the worksheet's current board + notes onto the real game and lets the presenter redraw. */
    private fun project(session: SolverSession) {
        game.applySolverState(session.values(), session.notes())
        presenter.refreshAfterMove()
    }
}

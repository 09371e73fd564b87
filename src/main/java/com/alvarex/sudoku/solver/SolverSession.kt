package com.alvarex.sudoku.solver

import kotlin.collections.ArrayDeque

/**
 * A teaching session. Each [next] press alternates:
 *  1. the key to apply is highlighted ([SolverOutcome.Suggested]) — and *becomes*
 *     the current key,
 *  2. that key is actually applied ([SolverOutcome.Applied]), and is pushed on a
 *     history stack so [back] can undo it. One step = one highlight + one execution.
 *
 * [back] reverts the most recent applied step and makes it pending again, so
 * you can walk backwards through a run. After an undo the same key is highlighted
 * again until you press next to actually execute it.
 *
 * The session runs on its own [SolverBoard] built from the given values.
 */
class SolverSession(values: Array<IntArray>) {

    private val board = SolverBoard(values)
    private val history = ArrayDeque<Applied>()

    /**
     * The recorded change is what revert() uses to undo exactly this step.
     */
    private data class Applied(val step: SolverStep, val change: SolverBoard.Change)

    /** The key awaiting application — non-null exactly when the UI should highlight it. */
    var pending: SolverStep? = null
        private set

    fun values(): Array<IntArray> = board.valuesSnapshot()
    fun notes(): Array<Array<Set<Int>>> = board.notesSnapshot()

    val canStepBack: Boolean get() = history.isNotEmpty()
    val appliedCount: Int get() = history.size

    fun next(): SolverOutcome {
        // A pending step is applied before any completeness or contradiction check, so a second
        // press always executes what was highlighted.
        pending?.let { step ->             // second press: execute whatever is waiting
            val change = board.apply(step)
            history.addLast(Applied(step, change))
            pending = null
            return SolverOutcome.Applied(step)
        }
        if (board.isComplete()) return SolverOutcome.Solved
        if (board.hasContradiction()) return SolverOutcome.Contradiction
        // The first technique in ORDER that returns a step wins, so earlier entries take
        // precedence.
        for (technique in ORDER) {
            technique(board)?.let { step ->    // first press: select it, don't apply yet
                pending = step
                return SolverOutcome.Suggested(step)
            }
        }
        return SolverOutcome.NoTechnique
    }

    /** Undo the most recent step. It becomes the pending key again. */
    fun back(): SolverOutcome {
        // With an empty history nothing changes, and any step already pending stays pending.
        val last = history.removeLastOrNull() ?: return SolverOutcome.AtStart
        board.revert(last.change)
        // This replaces any step that was pending, so that suggestion is dropped. A later next()
        // searches for a step again.
        pending = last.step
        return SolverOutcome.Suggested(last.step)
    }
}

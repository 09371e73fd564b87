package com.alvarex.sudoku.solver

/** What [SolverSession.next] or [SolverSession.back] yielded. */
sealed interface SolverOutcome {
    /** [step] is now highlighted and pending; nothing was applied yet. */
    data class Suggested(val step: SolverStep) : SolverOutcome

    /** A second press: [step] was applied to the board. */
    data class Applied(val step: SolverStep) : SolverOutcome

    /** There is no applied step left to undo. */
    data object AtStart : SolverOutcome

    /** The board is complete. */
    data object Solved : SolverOutcome

    /** No rule applies, but the board isn't complete. */
    data object NoTechnique : SolverOutcome

    /** The working board contradicts itself. */
    data object Contradiction : SolverOutcome
}

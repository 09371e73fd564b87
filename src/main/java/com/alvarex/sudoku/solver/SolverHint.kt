package com.alvarex.sudoku.solver

/**
 * A snapshot of what the solver wants to show the player — the teaching highlights
 * of a [SolverStep].
 *
 * [units], [cells], [marks] and [ghosts] describe what the step targets; [links]
 * describe the relations between candidates that the step's logic relies on.
 *
 * [focusDigit], when set, names the single digit the step is about; 0 means the
 * hint has no focus digit.
 */
data class SolverHint(
    val units: List<UnitRef> = emptyList(),
    val cells: List<CellHighlight> = emptyList(),
    val marks: List<CandidateMark> = emptyList(),
    val ghosts: List<GhostDigit> = emptyList(),
    val links: List<Link> = emptyList(),
    val focusDigit: Int = 0,
)

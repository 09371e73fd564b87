package com.alvarex.sudoku.collab

/**
 * A compact picture of how a participant's shared board stands: one char per cell
 * of the 81 — [EMPTY] not yet reached, [SOLVED] a correct value, [WRONG] a wrong value.
 */
object SpectatorMask {
    const val EMPTY = '0'
    const val SOLVED = '1'
    const val WRONG = '2'
    /**
     * Exact length sanitize accepts; a null or differently sized mask becomes BLANK. Characters
     * are not checked.
     */
    private const val CELLS = 81

    /** A blank mask — the starting value for anyone who hasn't reported yet. */
    val BLANK: String = "$EMPTY".repeat(CELLS)

    /** A mask we can render, or blank if it's missing or malformed. */
    fun sanitize(mask: String?): String = mask?.takeIf { it.length == CELLS } ?: BLANK
}

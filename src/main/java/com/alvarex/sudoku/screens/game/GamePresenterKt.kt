@file:JvmName("GamePresenterKt")

package com.alvarex.sudoku.screens.game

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

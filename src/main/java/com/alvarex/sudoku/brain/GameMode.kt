package com.alvarex.sudoku.brain

import com.alvarex.sudoku.i18n.tr

// Game mode codes and labels
object GameMode {
    const val SOLO = "solo"
    const val COLLAB = "collab"
    const val COMPETITIVE = "competitive"
    // Play choice only, not part of ALL
    const val JOIN = "join"

    val ALL = listOf(SOLO, COLLAB, COMPETITIVE)
    val PLAY_CHOICES = ALL + JOIN
    val MULTIPLAYER = listOf(COLLAB, COMPETITIVE)

    /**
     * Only COLLAB and COMPETITIVE count. SOLO and JOIN return false.
     */
    fun isMultiplayer(mode: String) = mode in MULTIPLAYER

    // Name and description are resolved from the active locale
    fun label(mode: String): String = tr("mode.$mode").takeIf { it != "mode.$mode" }
        ?: mode.replaceFirstChar { it.uppercase() }
    /**
     * A missing description yields an empty string, not a capitalized code.
     */
    fun description(mode: String): String = tr("mode.$mode.description").takeIf { it != "mode.$mode.description" } ?: ""
}

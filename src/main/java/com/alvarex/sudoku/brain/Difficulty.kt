package com.alvarex.sudoku.brain

import com.alvarex.sudoku.i18n.tr

// Difficulty codes and labels
object Difficulty {
    val ALL = listOf("easy", "medium", "hard", "expert")
    const val DEFAULT = "medium"

    /** Display label resolved from the locale (falls back to capitalizing the raw code). */
    fun label(difficulty: String): String {
        val key = "difficulty.$difficulty"
        // An untranslated code comes back as its key, so "expert" becomes "Expert".
        return tr(key).takeIf { it != key } ?: difficulty.replaceFirstChar { it.uppercase() }
    }
}

package com.alvarex.sudoku.ui

import com.alvarex.sudoku.i18n.tr

/** Highlight color names. The label is resolved via [tr] on each access, so it follows the
 *  current language. */
enum class HighlightName {
    YELLOW,
    GREEN,
    PINK,
    BLUE,
    ORANGE;

    /**
     * Example: YELLOW resolves the key "highlight.yellow".
     */
    val label: String
        get() = tr("highlight." + name.lowercase())
}

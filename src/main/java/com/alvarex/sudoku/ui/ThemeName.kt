package com.alvarex.sudoku.ui

import com.alvarex.sudoku.i18n.tr

enum class ThemeName {
    /**
     * Lowercased names form i18n keys, e.g. LEMON → "theme.lemon"; renaming changes the key.
     */
    BLUE, RED, GREEN, PURPLE, LEMON, ORANGE;

    /** Localized display name of this theme, for pickers. */
    val label: String get() = tr("theme.${name.lowercase()}")
}

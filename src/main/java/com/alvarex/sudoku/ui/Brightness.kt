package com.alvarex.sudoku.ui

import com.alvarex.sudoku.i18n.tr

/** UI brightness. */
enum class Brightness {
    /**
     * The label key comes from the lowercased constant name, so renaming a constant changes its
     * key.
     */
    DARK, LIGHT;

    /** Localized display label, keyed `brightness.dark` / `brightness.light`. */
    val label: String get() = tr("brightness.${name.lowercase()}")
}

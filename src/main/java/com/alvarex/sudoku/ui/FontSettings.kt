package com.alvarex.sudoku.ui

/**
 * The single source of truth for which font the game is using, read by
 * [FontFactory]. It only lives for one session.
 */
object FontSettings {
    // The first catalog option by default.
    var current: FontOption = FontCatalog.options.first()
        /**
         * Only select changes the choice.
         */
        private set

    fun select(option: FontOption) {
        current = option
    }
}

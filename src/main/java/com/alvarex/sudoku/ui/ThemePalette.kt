package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color

/**
 * One resolved palette — named roles plus the players list. The roles are the
 * [Theme] token names; [role] is a read-only map lookup that fails on an unknown role.
 */
class ThemePalette(private val colors: Map<String, Color>, val players: List<Color>) {
    /**
     * An unknown role throws IllegalStateException at lookup time, not when the palette is built.
     */
    fun role(role: String): Color =
        colors[role] ?: error("colors.json defines no role '$role'")
}

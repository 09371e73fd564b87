/*
 * Lists the glyph layouts ModeCard can draw, one per mode.
 */
package com.alvarex.sudoku.ui

enum class ModeIcon { SOLO, COOP, COMPETE, JOIN }

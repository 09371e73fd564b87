package com.alvarex.sudoku.ui

import com.badlogic.gdx.utils.viewport.Viewport

/**
 * The device's safe insets in screen pixels, set by the platform.
 */
object SafeArea {
    /**
     * Each inset stays zero until the platform sets it.
     */
    var topPx = 0f
    var bottomPx = 0f
    var leftPx = 0f
    var rightPx = 0f
}

/** Screen pixels → UI-viewport world units. */
fun Viewport.toWorldUnits(px: Float): Float =
    if (screenHeight == 0) 0f else px * (worldHeight / screenHeight)

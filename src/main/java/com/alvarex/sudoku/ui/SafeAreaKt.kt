@file:JvmName("SafeAreaKt")

package com.alvarex.sudoku.ui

import com.badlogic.gdx.utils.viewport.Viewport

/** Screen pixels → UI-viewport world units. */
fun Viewport.toWorldUnits(px: Float): Float =
    if (screenHeight == 0) 0f else px * (worldHeight / screenHeight)

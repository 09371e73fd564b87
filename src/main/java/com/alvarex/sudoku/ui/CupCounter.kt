/*
 * Shows a cup icon, scaled to fit a square of iconSize, 4 units left of a label that reads "0"
 * until setCups replaces it with the given count.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Scaling

/** Read-only cup count: a cup icon followed by the number. */
class CupCounter(
    assets: Assets,
    iconSize: Float = ICON_SIZE,
    labelStyle: Label.LabelStyle = assets.bodyStrongStyle,
) : Table() {
    companion object {
        const val ICON_SIZE = 44f
    }

    private val label = Label("0", labelStyle)

    init {
        val icon =
            Image(assets.cupIcon).apply {
                setScaling(Scaling.fit)
            }
        add(icon).size(iconSize).padRight(4f)
        add(label)
    }

    /**
     * The count is printed as-is, including any minus sign.
     */
    fun setCups(count: Int) {
        label.setText(count.toString())
    }
}

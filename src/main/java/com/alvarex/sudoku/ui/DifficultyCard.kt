package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Scaling

/**
 * A large tappable card for one difficulty tier: a tiny mini-grid showing
 * that tier's density, the tier name and, once set, a cup count. The card
 * skin comes from [Assets.difficultyCard]; a selected card gets the selected
 * variant.
 */
class DifficultyCard(
    private val assets: Assets,
    label: String,
    /** 0 = Easy … 3 = Evil. Drives both the number of visible mini-grid cells and the tint. */
    private val tierIndex: Int,
) : Table() {

    /** Fired when the card is tapped; the host screen decides what to do. */
    var onTapped: (() -> Unit)? = null

    // Cup row under the tier name, hidden until setCups gets a count.
    private val cupsRow = Table()
    /**
     * The counter is built once and reused; setCups only changes its count.
     */
    private val cupCounter = CupCounter(assets, 44f, assets.bodyLargeStrongStyle)
    private val cupsCell: Cell<Table>

    init {
        val tint = Theme.difficultyColor(tierIndex)
        background = assets.difficultyCard(tierIndex)
        touchable = Touchable.enabled
        pad(30f)

        add(miniGrid(tint)).padBottom(16f).row()
        add(Label(label, assets.headingLargeStyle)).row()
        // The cell is kept so setCups can shrink it. This must run before setCups(null) below,
        // which uses it.
        cupsCell = add(cupsRow)
        cupsRow.add(cupCounter)
        setCups(null) // hidden by default

        // onTapped is read at tap time, so the host can assign it after construction.
        onClick { onTapped?.invoke() }
    }

    /** Swaps in the selected or plain card art. */
    fun setSelected(selected: Boolean) {
        background = assets.difficultyCard(tierIndex, selected)
    }

    /**
     * Shows [cups] cups under the tier name, or hides the row (collapsing its
     * height) when [cups] is null.
     */
    fun setCups(cups: Int?) {
        // A hidden actor still takes up its Table cell, so the cell height and padding are zeroed
        // too.
        cupsRow.isVisible = cups != null
        if (cups != null) {
            cupCounter.setCups(cups)
            cupsCell.height(CUPS_ROW_HEIGHT).padTop(4f)
        } else {
            cupsCell.height(0f).padTop(0f)
        }
        // The card's preferred height changes, so the parent must lay it out again.
        invalidateHierarchy()
    }

    /** A 3x3 motif of filled cells whose count falls as the tier gets harder. */
    private fun miniGrid(tint: Color): Table {
        val grid = Table()
        // Spread the filled cells evenly over the 9 positions; tiers past the
        // list reuse the last count.
        val filled = FILLED_CELLS.getOrElse(tierIndex) { FILLED_CELLS.last() }
        // Example: 4 filled gives step 2.25, so positions 0, 2, 4 and 6; 7 filled gives 0, 1, 2,
        // 3, 5, 6, 7. With at most 9 filled, step is at least 1, so positions never repeat.
        val step = 9f / filled
        val used = (0 until filled).map { (it * step).toInt() }.toSet()

        for (i in 0 until 9) {
            grid.add(Image(assets.whitePixel).apply {
                setScaling(Scaling.stretch)
                color = tint.cpy()
                // Only this image's own colour gets the lower alpha.
                if (i !in used) color.a = EMPTY_CELL_ALPHA
            }).size(CELL).pad(CELL_GAP / 2)
            // A new row after every third cell keeps the grid 3x3.
            if (i % 3 == 2) grid.row()
        }
        return grid
    }

    companion object {
        /** Alpha for the unfilled cells: a pale imprint. */
        private const val EMPTY_CELL_ALPHA = 0.22f

        private const val CELL = 22f
        private const val CELL_GAP = 4f
        private const val CUPS_ROW_HEIGHT = 48f

        /** How far the selection glow reaches past a card's bounds on every side. */
        const val GLOW_INSET = 14f

        // Filled mini-grid cells per tier, Easy .. Evil.
        private val FILLED_CELLS = listOf(7, 5, 4, 2)
    }
}

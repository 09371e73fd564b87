package com.alvarex.sudoku.ui

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.tr

/**
 * Full-screen loading veil with a sudoku-grid-shaped loader and a letter-spaced caption.
 * Calls to show() and hide() are counted, so it stays up until every request has been hidden.
 */
class LoadingOverlay(assets: Assets) : Table() {

    private val scrim = Image(TextureRegionDrawable(assets.whitePixel)).apply {
        color.set(1f, 1f, 1f, 0.10f)
    }

    /** 3x3 arrangement of cells, each cycling its tint on its own randomised loop. */
    private val loaderCells = List(9) { LoaderCell(assets) }
    private val loaderGrid = Table().also { grid ->
        for (r in 0 until 3) {
            for (c in 0 until 3) {
                // Row-major index: r = 1, c = 2 gives cell 5.
                grid.add(loaderCells[r * 3 + c]).size(CELL_SIZE).pad(CELL_GAP)
            }
            grid.row()
        }
    }

    /**
     * The caption is translated once, at construction. A later language change doesn't update it.
     */
    private val label = Label(letterSpace(tr("loading.caption")), Label.LabelStyle(assets.fontLoading, Theme.textPrimary)).apply {
        setAlignment(Align.center)
    }
    private val content = Table().apply {
        center(); add(loaderGrid).row(); add(label).padTop(24f)
    }

    private var activeRequests = 0

    init {
        setFillParent(true)
        isVisible = false
        touchable = Touchable.enabled // swallows clicks on everything beneath it
        add(Stack().apply {
            add(scrim)
            add(content)
        }).grow()
        // The scrim alpha pulses between 0.08 and 0.20, one full swing every 2.2 s.
        scrim.addAction(Actions.forever(Actions.sequence(
            Actions.alpha(0.20f, 1.1f, Interpolation.sine),
            Actions.alpha(0.08f, 1.1f, Interpolation.sine),
        )))
    }

    fun show() {
        // Only the request that takes the count from 0 to 1 shows the overlay and starts the
        // cells. Nested show() calls only add to the count.
        activeRequests++
        if (activeRequests <= 1) {
            isVisible = true
            // Brought to the front so it draws above, and catches touches over, siblings added
            // after it.
            toFront()
            loaderCells.forEach { it.startCycling() }
        }
    }

    fun hide() {
        // An unmatched hide() is ignored, so the count never goes negative and the next show()
        // still displays.
        if (activeRequests == 0) return
        activeRequests--
        if (activeRequests <= 0) {
            isVisible = false
            loaderCells.forEach { it.stopCycling() }
        }
    }

    companion object {
        private const val CELL_SIZE = 52f
        private const val CELL_GAP = 6f

        /** Inserts a space between every character (e.g. "L O A D I N G"). */
        private fun letterSpace(text: String): String = text.toCharArray().joinToString(" ")
    }
}

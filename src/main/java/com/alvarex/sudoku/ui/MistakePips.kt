package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table

/**
 * A row of pips, one per allowed mistake; the first [setMistakes] count are filled. When the
 * count grows, the newest filled pip bounces.
 */
class MistakePips(private val assets: Assets, private val maxMistakes: Int) : Table() {
    private val pips: List<Image> = List(maxMistakes) { Image() }
    /**
     * -1 means nothing has been shown yet, so the first setMistakes() always repaints and never
     * bounces.
     */
    private var count = -1

    init {
        pips.forEachIndexed { i, pip ->
            add(pip).size(DOT_D).padLeft(if (i == 0) 0f else 8f)
        }
        setMistakes(0)
    }

    fun setMistakes(value: Int) {
        // Out-of-range values are clamped. Example: 5 with maxMistakes 3 shows 3.
        val v = value.coerceIn(0, maxMistakes)
        if (v == count) return
        // Bounces only on growth from a real count. Example: 1 to 2 bounces pip 1. 2 to 1 does not
        // bounce.
        val grew = count in 0..<v
        count = v
        pips.forEachIndexed { i, pip ->
            val filled = i < v
            pip.drawable = if (filled) assets.dotFilled else assets.dotHollow
            // Filled pips use the error tint; empty ones a faded muted tint.
            pip.setColor(if (filled) Theme.formError else Theme.textMuted.cpy().apply { a = EMPTY_ALPHA })
        }
        if (grew) bounce(pips[v - 1])
    }

    /** Sets the count without the bounce animation. */
    fun reset(value: Int) { count = -1; setMistakes(value) }

    companion object {
        const val DOT_D = 18f
        private const val EMPTY_ALPHA = 0.5f
    }
}

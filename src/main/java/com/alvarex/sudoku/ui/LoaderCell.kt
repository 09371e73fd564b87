/*
 * Tints one loader tile on a loop. startCycling waits a random 0–0.6 s. Each cycle then fades to a
 * random palette colour over 0.5–1 s, pauses for 0.25–0.8 s and queues the next one, so the tiles
 * drift out of step.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image

/** One tile of the loader's sudoku-shaped grid, cycling its tint on its own randomised loop. */
class LoaderCell(assets: Assets) : Image(assets.loaderCell) {
    init { color.set(randomColor()) }

    fun startCycling() {
        // Clearing first means a repeated start doesn't stack a second loop beside the first.
        clearActions()
        addAction(Actions.delay(MathUtils.random(0f, 0.6f), Actions.run { scheduleNextCycle() }))
    }

    /**
     * Each cycle is queued only by the previous cycle's run step, so removing the actions ends the
     * loop.
     */
    fun stopCycling() = clearActions()

    private fun scheduleNextCycle() {
        addAction(Actions.sequence(
            Actions.color(randomColor(), MathUtils.random(0.5f, 1.0f), Interpolation.sine),
            Actions.delay(MathUtils.random(0.25f, 0.8f)),
            Actions.run { scheduleNextCycle() },
        ))
    }

    private fun randomColor(): Color = listOf(
        Theme.primary, Theme.accent, Theme.gold,
        Theme.festiveA, Theme.festiveB, Theme.surfaceAlt,
    ).random()
}

/*
 * Builds a hidden panel with a pause heading above resume and settings buttons, whose clicks
 * forward to the onResume and onSettings callbacks.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.alvarex.sudoku.i18n.tr

/** Shown while the game is paused. */
class PauseOverlay(assets: Assets) : Table() {

    var onResume: (() -> Unit)? = null
    var onSettings: (() -> Unit)? = null

    init {
        background = assets.boardPanel
        // Starts hidden; nothing in this class shows it, so its owner must set isVisible.
        isVisible = false

        add(Label(tr("game.paused"), assets.headingStyle)).padBottom(24f).row()
        // The callback is read at click time, so onResume may be assigned after construction.
        add(TextButton(tr("game.resume"), assets.primaryButton).apply { onClick { onResume?.invoke() } })
            .size(220f, 72f).padBottom(16f).row()
        add(TextButton(tr("welcome.settings"), assets.secondaryButton).apply { onClick { onSettings?.invoke() } })
            .size(220f, 72f)
    }
}

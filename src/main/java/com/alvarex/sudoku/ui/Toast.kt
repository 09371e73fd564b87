/*
 * Shows one message at a time in a bubble pinned to the bottom of the stage, fading it in, holding
 * it, then fading it out and hiding the table through one scene2d action sequence. Each frame, act
 * recomputes the bottom padding from the safe-area inset and relays out only when that value
 * changes.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Transient message bubble. Sits near the bottom, fades in, holds, fades out — then hides itself.
 */
class Toast(assets: Assets) : Table() {

    private val label = Label("", assets.toastStyle).apply {
        setAlignment(Align.center); wrap = true
    }

    private val bubble = Table().apply {
        background = assets.panel
        pad(Theme.SPACE_SM, Theme.SPACE_MD, Theme.SPACE_SM, Theme.SPACE_MD)
        add(label).width(BUBBLE_WIDTH)
    }

    /**
     * Starts at -1 so the first act with a stage applies padding.
     */
    private var appliedBottomPad = -1f

    init {
        setFillParent(true)
        bottom()
        touchable = Touchable.disabled
        isVisible = false
        // Alpha starts at zero so the first fade rises from invisible.
        color.a = 0f
        add(bubble)
    }

    fun show(message: String) {
        label.setText(message)
        isVisible = true
        toFront()
        // Clearing a running sequence lets a new message restart the full fade rather than be
        // hidden early by the old sequence's ending.
        clearActions()
        addAction(
            Actions.sequence(
                Actions.alpha(1f, FADE_SECONDS),
                Actions.delay(HOLD_SECONDS),
                Actions.alpha(0f, FADE_SECONDS),
                Actions.visible(false),
            ),
        )
    }

    /** Keep clear of the bottom safe-area inset; the toast sits a margin above it. */
    override fun act(delta: Float) {
        super.act(delta)
        val vp = stage?.viewport ?: return
        val bottomPad = vp.toWorldUnits(SafeArea.bottomPx) + BOTTOM_MARGIN
        if (bottomPad == appliedBottomPad) return
        appliedBottomPad = bottomPad
        padBottom(bottomPad)
        invalidateHierarchy()
    }

    private companion object {
        const val BUBBLE_WIDTH = 520f
        const val BOTTOM_MARGIN = 64f
        const val HOLD_SECONDS = 3.2f
        const val FADE_SECONDS = 0.25f
    }
}

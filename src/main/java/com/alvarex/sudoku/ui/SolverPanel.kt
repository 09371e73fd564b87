package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.tr

/**
 * A swappable bottom row: one placeholder button until the solve is opened, then the step panel. It is
 * a pure view, driven through [showStep]/[showMessage] and [collapse].
 */
class SolverPanel(private val assets: Assets) : Table() {

    /** onOpen: start the solve.  onNext: step or apply.  onPrev: step back, only reachable while enabled.  onClose: hide it. */
    var onOpen: (() -> Unit)? = null
    var onNext: (() -> Unit)? = null
    var onPrev: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    private val openButton = TextButton(tr("solver.open"), assets.secondaryButton)
    private val titleLabel = Label("", assets.headingLargeStyle)
    private val detailLabel = Label("", assets.bodyLargeStyle).apply {
        wrap = true
        setAlignment(Align.topLeft)
    }
    private val summaryLabel = Label("", assets.bodyLargeStrongStyle)
    private val prev = TextButton(tr("solver.prev"), assets.secondaryButton)
    private val next = TextButton(tr("solver.next"), assets.primaryButton)
    private val close = TextButton(tr("solver.close"), assets.secondaryButton)
    private val body = Table()

    init {
        openButton.onClick { onOpen?.invoke() }
        // Also blocked by touchable in setPrevEnabled; the flag check keeps onPrev from firing if
        // a click still arrives.
        prev.onClick { if (!prev.isDisabled) onPrev?.invoke() }
        next.onClick { onNext?.invoke() }
        close.onClick { onClose?.invoke() }

        body.background = assets.panel
        body.pad(24f)
        body.add(titleLabel).growX().left().padBottom(8f).row()
        // The minimum height keeps the panel from shrinking when the detail text is short or
        // empty.
        body.add(detailLabel).growX().fillY().minHeight(DETAIL_MIN_HEIGHT).padBottom(8f).row()
        body.add(summaryLabel).growX().left().padBottom(16f).row()
        body.add(Table().apply {
            defaults().height(BUTTON_HEIGHT).padRight(16f)
            add(prev).width(160f)
            add(next).growX()
            add(close).width(160f).padRight(0f)
        }).growX()

        // Starts collapsed, showing only the open button.
        collapse()
    }

    fun collapse() {
        // Only detaches the body; its labels and buttons keep their text and state for the next
        // expand.
        clearChildren()
        add(openButton).growX().height(BUTTON_HEIGHT)
    }

    /** One solving step; [pending] turns the next button into an apply button. */
    fun showStep(title: String, detail: String, summary: String, canStepBack: Boolean, pending: Boolean) {
        expand()
        titleLabel.setText(title)
        detailLabel.setText(detail)
        summaryLabel.setText(summary)
        next.setText(if (pending) tr("solver.apply") else tr("solver.next"))
        setPrevEnabled(canStepBack)
    }

    /** A state with no step to show — having something to say rather than something to place. */
    fun showMessage(title: String, detail: String, canStepBack: Boolean) {
        expand()
        titleLabel.setText(title)
        detailLabel.setText(detail)
        // Cleared so a message never shows the summary of the step before it.
        summaryLabel.setText("")
        // Reset because a preceding pending step may have left the apply text.
        next.setText(tr("solver.next"))
        setPrevEnabled(canStepBack)
    }

    private fun expand() {
        // Already shown: skip rebuilding so repeated steps don't clear and re-add the layout.
        if (body.parent != null) return
        clearChildren()
        add(body).growX()
    }

    private fun setPrevEnabled(enabled: Boolean) {
        prev.isDisabled = !enabled
        prev.touchable = if (enabled) Touchable.enabled else Touchable.disabled
        prev.color.a = if (enabled) 1f else 0.5f
    }

    private companion object {
        const val DETAIL_MIN_HEIGHT = 128f
        const val BUTTON_HEIGHT = 92f
    }
}

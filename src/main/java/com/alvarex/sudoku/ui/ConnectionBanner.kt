/*
 * Pins a full-width notice strip to the top of its stage, holding a wrapping message and a retry
 * button that calls the replaceable onRetry callback. setStatus controls visibility and text, and
 * skips the work when neither the message nor the retrying flag changed. reservedHeight tells
 * surrounding layout how much vertical space to leave. act pads the top by the safe-area inset
 * whenever that inset changes.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.tr

/** Connection notice anchored at the top of the screen, with a retry button. */
class ConnectionBanner(
    assets: Assets,
) : Table() {
    private companion object {
        /** Upper bound on [reservedHeight]. */
        const val MAX_RESERVED_HEIGHT = 260f
        const val RETRY_WIDTH = 150f
        const val RETRY_HEIGHT = 76f
    }

    private val label =
        Label("", assets.toastStyle).apply {
            setAlignment(Align.left)
            setWrap(true)
        }
    private val retryButton =
        TextButton(tr("connection.retry"), assets.secondaryButton).also { button ->
            button.onClick { onRetry() }
        }
    private val strip =
        Table().apply {
            background = assets.panel
            // Enabled so taps on the strip stop here instead of reaching widgets beneath it.
            touchable = Touchable.enabled
            pad(16f, 24f, 16f, 24f)
            add(label).growX().padRight(16f)
            add(retryButton).size(RETRY_WIDTH, RETRY_HEIGHT)
        }
    var onRetry: () -> Unit = {}

    private var shownMessage: String? = null
    private var shownRetrying = false
    /**
     * Sentinel so the first act call applies the inset padding.
     */
    private var appliedTopPad = -1f

    init {
        setFillParent(true)
        top()
        // The table fills the whole screen, so only its children take touches; taps outside the
        // strip pass through to what lies below.
        touchable = Touchable.childrenOnly
        isVisible = false
        add(strip).growX().pad(16f)
    }

    /** Shows/updates the banner; `message == null` hides it. Rebuilds only on actual change. */
    fun setStatus(message: String?, retrying: Boolean) {
        if (message == shownMessage && retrying == shownRetrying) return
        shownMessage = message
        shownRetrying = retrying
        isVisible = message != null
        if (message == null) return
        // Raises the banner above siblings added after it.
        toFront()
        label.setText(message)
        retryButton.setText(if (retrying) tr("connection.retrying") else tr("connection.retry"))
        // Don't stack retries while one is in flight.
        retryButton.touchable = if (retrying) Touchable.disabled else Touchable.enabled
        invalidateHierarchy()
    }

    /** Total screen height reserved for the banner (strip + its 16px margins), capped at [MAX_RESERVED_HEIGHT]. */
    fun reservedHeight(): Float {
        if (!isVisible) return 0f
        // Forces layout first so strip.height reflects the current message.
        validate()
        // 32 is the strip's 16px margin above and below; a 120px strip reserves 152, and a 250px
        // strip is capped at 260.
        return minOf(strip.height + 32f, MAX_RESERVED_HEIGHT)
    }

    override fun act(delta: Float) {
        super.act(delta)
        val st = stage ?: return
        val viewport = st.viewport ?: return
        val topPad = viewport.toWorldUnits(SafeArea.topPx)
        // Skips relayout while the inset is unchanged.
        if (topPad == appliedTopPad) return
        appliedTopPad = topPad
        padTop(topPad)
        invalidateHierarchy()
    }
}

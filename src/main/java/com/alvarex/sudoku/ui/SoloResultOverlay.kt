/*
 * Shows a full-screen modal result panel for a finished solo game. The card, title, time and the
 * two buttons are laid out once in init, and the panel starts hidden. show() rebuilds the stat
 * rows from its arguments, makes the panel visible and animates it. hide() stops those animations
 * and clears the card's backdrop. The buttons forward taps to nullable callbacks that the host
 * assigns; while the panel is visible, its touchable scrim covers the parent, so touches do not
 * reach actors beneath it.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.tr

/**
 * Solo standings overlay: the full-screen result panel. The host fills in the
 * copy and stats on [show]; the card and buttons are pre-composed here.
 */
class SoloResultOverlay(private val assets: Assets) : Table() {
    /**
     * Either callback may stay null, in which case the button does nothing.
     */
    var onPlayAgain: (() -> Unit)? = null
    var onGoHome: (() -> Unit)? = null

    private val titleLabel = Label("", assets.titleStyle).apply { setAlignment(Align.center) }
    private val timeLabel = Label("", assets.titleLargeAccentStyle).apply { setAlignment(Align.center) }
    /**
     * Holds the label/value rows; show() empties and refills it each time.
     */
    private val rows = Table()
    private val card = GlassCard(assets)
    private val content = Table()

    init {
        setFillParent(true)
        touchable = Touchable.enabled
        background = TextureRegionDrawable(assets.whitePixel).tint(Theme.scrim)
        isVisible = false

        card.padInsideGlass(40f, 24f, 24f, 24f)
        // Every content block shares CONTENT_WIDTH so rows line up under the title and time.
        card.add(titleLabel).width(CONTENT_WIDTH).padBottom(8f).row()
        card.add(timeLabel).width(CONTENT_WIDTH).padBottom(24f).row()
        card.add(rows).width(CONTENT_WIDTH).padBottom(40f).row()

        val home = TextButton(tr("standings.goHome"), assets.secondaryButton)
        val again = TextButton(tr("standings.playAgain"), assets.primaryButton)
        home.onClick { onGoHome?.invoke() }
        again.onClick { onPlayAgain?.invoke() }
        card.add(Table().apply {
            add(home).width(246.4f).height(100f).padRight(16f)
            add(again).width(291.19998f).height(100f)
        }).row()

        content.add(card)
        add(content).center()
    }

    /**
     * Reveals the panel with a fade; a solved result also scales the card up with a
     * swing-out bounce.
     */
    fun show(
        solved: Boolean,
        difficultyLabel: String,
        modeLabel: String,
        autoNotes: Boolean,
        solverUsed: Boolean,
        seconds: Int,
        mistakes: Int,
        maxMistakes: Int?,
        bestSeconds: Int?,
        isNewBest: Boolean,
        hadPrevious: Boolean,
    ) {
        titleLabel.setText(if (solved) tr("standings.solved") else tr("standings.gameOver"))
        timeLabel.setText(formatDuration(seconds))

        // Clearing first keeps repeated show() calls from stacking rows from earlier results.
        rows.clearChildren()
        addRow(tr("result.puzzle"), tr("game.difficultyAndMode", difficultyLabel, modeLabel))
        addRow(tr("result.autoNotes"), if (autoNotes) tr("common.on") else tr("common.off"))
        // The solver row appears only when the solver was used, and the mistakes row only when
        // there is a mistake limit.
        if (solverUsed) addRow(tr("result.solver"), tr("common.on"))
        if (maxMistakes != null) {
            addRow(tr("result.mistakes"), "$mistakes / $maxMistakes")
        }
        when {
            // The best-time row appears only for solved games. If the solver was used it reads as
            // not recorded, whatever bestSeconds holds. The first-clear badge wins over new-best,
            // e.g. hadPrevious false with isNewBest true shows first clear.
            solved && solverUsed -> addRow(tr("result.bestTime"), tr("result.notRecorded"))
            solved && bestSeconds != null -> addRow(
                tr("result.bestTime"),
                formatDuration(bestSeconds),
                when {
                    !hadPrevious -> tr("result.firstClear")
                    isNewBest -> tr("result.newBest")
                    else -> null
                },
            )
        }

        isVisible = true
        toFront()
        // Alpha is reset to 0 so every show fades in from fully transparent, even after an earlier
        // show left it at 1.
        color.a = 0f
        addAction(Actions.fadeIn(0.3f))
        validate() // lay out before the origin is taken and the backdrop samples it
        // Scaling only renders when transform is on. The origin is set to the centre after layout,
        // so the card grows from its middle.
        content.setTransform(true)
        content.originX = content.width / 2f
        content.originY = content.height / 2f
        // Drops any scale animation still running from an earlier show.
        content.clearActions()
        if (solved) {
            content.setScale(0.7f)
            content.addAction(Actions.scaleTo(1f, 1f, 0.45f, Interpolation.swingOut))
        } else {
            // Resets the scale in case an earlier solved reveal was hidden mid-animation at less
            // than 1.
            content.setScale(1f)
        }
        card.refreshBackdrop()
    }

    fun hide() {
        isVisible = false
        // Only stops the actions; alpha and scale are left as they are and are set again by the
        // next show().
        clearActions()
        content.clearActions()
        card.clearBackdrop()
    }

    private fun addRow(label: String, value: String, badge: String? = null) {
        // A divider goes before every row except the first.
        if (rows.hasChildren()) {
            rows.add(Image(assets.glassLine)).growX().height(DIVIDER_HEIGHT).row()
        }
        val row = Table().apply { pad(16f, 0f, 16f, 0f) }
        row.add(Label(label, assets.bodyLargeStyle)).left().expandX()
        // The badge sits between the left-hand label and the right-aligned value.
        if (badge != null) {
            row.add(Table().apply {
                background = assets.badgeAccent
                pad(4f, 16f, 4f, 16f)
                add(Label(badge, assets.bodyLargeOnPrimaryStyle))
            }).right().padRight(16f)
        }
        row.add(Label(value, assets.headingStyle)).right()
        rows.add(row).growX().row()
    }

    private fun formatDuration(totalSeconds: Int): String {
        // Negative input is shown as 00:00. Minutes are not capped, so 65 -> "01:05" and 3725 ->
        // "62:05".
        val seconds = totalSeconds.coerceAtLeast(0)
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    private companion object {
        const val CONTENT_WIDTH = 560f
        const val DIVIDER_HEIGHT = 2f
    }
}

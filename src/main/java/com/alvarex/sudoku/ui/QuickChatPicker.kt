package com.alvarex.sudoku.ui

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.tr

/**
 * Quick-chat phrase picker: a speech balloon anchored above the chat button,
 * popping open with a staggered two-column grid of phrase buttons.
 *
 * Tap a phrase or anywhere outside the balloon to dismiss.
 */
class QuickChatPicker(private val assets: Assets) : com.badlogic.gdx.scenes.scene2d.Group() {

    /** Invoked with the id of the picked phrase. */
    var onPick: ((id: String) -> Unit)? = null

    /**
     * This turns false as soon as hide starts, while isVisible stays true until the close
     * animation ends.
     */
    var isOpen = false
        private set

    /** Tap-to-dismiss veil covering the whole stage. */
    private val scrim = Image(TextureRegionDrawable(assets.whitePixel).tint(Theme.scrim)).apply {
        touchable = Touchable.enabled
        onClick { hide() }
    }

    /** Holds the phrase panel and its tail; positioned explicitly in [show]. */
    private val balloon = Table()

    init {
        isVisible = false
        // The scrim is added first so the balloon draws above it and gets hit first.
        addActor(scrim)
        addActor(balloon)
    }

    /**
     * Opens the grid, sized to the stage's viewport. Does nothing when not on a stage.
     * @param options (id, label) pairs as a 2-column grid
     * @param buttonCenter chat button center in stage coords (the tail points at it)
     * @param buttonTop chat button top edge in stage coords (the balloon floats above)
     */
    fun show(options: List<Pair<String, String>>, buttonCenter: Vector2, buttonTop: Float) {
        val stage = stage ?: return
        val vp = stage.viewport ?: return
        // The group fills the viewport so the scrim covers the whole stage.
        setSize(vp.worldWidth, vp.worldHeight)
        scrim.setSize(width, height)
        toFront()

        val panel = Table().apply {
            background = assets.panel
            pad(16f)
            touchable = Touchable.enabled // swallow balloon taps so they don't reach the scrim
            add(Label(tr("chat.title"), assets.sectionTitleStyle))
                .colspan(2).left().padLeft(6f).padBottom(8f).row()
        }

        val chips = ArrayList<TextButton>(options.size)
        options.forEachIndexed { i, (id, text) ->
            val button = TextButton(text, assets.secondaryButton).apply {
                labelCell.minWidth(0f).growX().padLeft(16f).padRight(16f)
                // Long phrases are cut with an ellipsis instead of overflowing the chip.
                label.setEllipsis(true)
                onClick { pick(id) }
            }
            panel.add(button).size(CHIP_WIDTH, CHIP_HEIGHT).pad(CHIP_GAP / 2)
            // A row ends after every second chip, so an odd count leaves one chip alone on the
            // last row.
            if (i % COLUMNS == COLUMNS - 1) panel.row()
            chips.add(button)
        }
        // With no options the message spans two chips plus gaps: (290 + 12) * 2 = 604.
        if (options.isEmpty()) {
            panel.add(Label(tr("chat.unavailable"), assets.bodyStyle).apply {
                setWrap(true); setAlignment(Align.center)
            }).width((CHIP_WIDTH + CHIP_GAP) * COLUMNS).pad(16f)
        }

        // The panel is packed first so its width is known before it is placed.
        panel.pack()
        // The panel is centred horizontally. When it is wider than the stage it is pinned to the
        // left edge.
        val balloonX = ((width - panel.width) / 2f).coerceAtLeast(0f)
        val tailMargin = 30f // keeps the tail off the panel's rounded corners
        // For a 640-wide panel this is 640 - 30 - 36 = 574. The floor keeps max >= min, because
        // coerceIn throws when the range is empty.
        val tailMax = (panel.width - tailMargin - TAIL_W).coerceAtLeast(tailMargin)
        // Place the tail under the button's center, clamped inside the panel.
        val tailOffset = (buttonCenter.x - balloonX - TAIL_W / 2f).coerceIn(tailMargin, tailMax)
        val tail = Image(assets.chatBubbleTail).apply { color.set(Theme.surface) }
        balloon.apply {
            // Old children are cleared so reopening does not stack the previous panel.
            clearChildren(); clearActions()
            add(panel).row()
            // The negative pad overlaps the tail 2 units into the panel to hide the seam.
            add(tail).size(TAIL_W, TAIL_H).left().padLeft(tailOffset).padTop(-2f)
            pack()
        }
        // Float above the button, kept clear of the safe-area insets.
        val bottomInset = vp.toWorldUnits(SafeArea.bottomPx) + 16f
        val topInset = vp.toWorldUnits(SafeArea.topPx) + 16f
        // The top cap is applied first, then the bottom floor, so the bottom inset wins on a short
        // stage.
        val balloonY = (buttonTop + BUTTON_CLEARANCE)
            .coerceAtMost(height - topInset - balloon.height)
            .coerceAtLeast(bottomInset)
        balloon.setPosition(balloonX, balloonY)

        isVisible = true
        isOpen = true

        // Scrim fades in; the balloon pops out of its tail tip.
        scrim.clearActions(); scrim.color.a = 0f
        scrim.addAction(Actions.alpha(SCRIM_STRENGTH, OPEN_SECONDS))

        // Transform is needed for scaling. The origin sits at the tail tip, so the balloon grows
        // out of it.
        balloon.isTransform = true
        balloon.setOrigin(tailOffset + TAIL_W / 2f, 0f)
        balloon.setScale(0.6f)
        balloon.color.a = 0f
        balloon.addAction(Actions.parallel(
            Actions.scaleTo(1f, 1f, OPEN_SECONDS, Interpolation.swingOut),
            Actions.fadeIn(0.18f),
        ))

        // Chips pop in one after another once the balloon is partly open.
        chips.forEachIndexed { i, button ->
            button.isTransform = true
            button.setOrigin(CHIP_WIDTH / 2f, CHIP_HEIGHT / 2f)
            button.setScale(0.7f)
            button.color.a = 0f
            button.addAction(Actions.sequence(
                Actions.delay(i * STAGGER_SECONDS + OPEN_SECONDS * 0.35f),
                Actions.parallel(
                    Actions.scaleTo(1f, 1f, 0.28f, Interpolation.swingOut),
                    Actions.fadeIn(0.16f),
                ),
                Actions.run { button.isTransform = false },
            ))
        }
    }

    /** Dismisses the picker, shrinking and fading it out when `animated`. */
    fun hide(animated: Boolean = true) {
        // An already closed picker is left alone. One that is still fading gets its close
        // restarted.
        if (!isOpen && !isVisible) return
        isOpen = false
        scrim.clearActions(); balloon.clearActions()
        // The cleared actions mean no pending fade can hide it later.
        if (!animated) { isVisible = false; return }
        scrim.addAction(Actions.fadeOut(CLOSE_SECONDS))
        balloon.addAction(Actions.sequence(
            Actions.parallel(
                Actions.scaleTo(0.7f, 0.7f, CLOSE_SECONDS, Interpolation.pow2In),
                Actions.fadeOut(CLOSE_SECONDS),
            ),
            Actions.run { if (!isOpen) isVisible = false },
        ))
    }

    private fun pick(id: String) {
        // Taps during the close animation are dropped, so each opening delivers at most one pick.
        if (!isOpen) return
        hide()
        onPick?.invoke(id)
    }

    private companion object {
        const val CHIP_WIDTH = 290f
        const val CHIP_HEIGHT = 84f
        const val CHIP_GAP = 12f
        const val COLUMNS = 2
        const val TAIL_W = 36f
        const val TAIL_H = 22f
        const val BUTTON_CLEARANCE = 8f
        const val STAGGER_SECONDS = 0.035f
        const val OPEN_SECONDS = 0.3f
        const val CLOSE_SECONDS = 0.14f
        const val SCRIM_STRENGTH = 0.5f
    }
}

package com.alvarex.sudoku.ui

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align

/**
 * The action buttons for a session: erase / notes / auto-notes in the top row, and undo (with the
 * chat button stacked over it) / order swap / show notes in the bottom row. The caller wires the
 * click callbacks; this class owns the buttons, their styling and their visual state.
 */
class ActionBar(assets: Assets) : Table() {

    var onErase: (() -> Unit)? = null
    var onNotes: (() -> Unit)? = null
    var onAutoNotes: (() -> Unit)? = null
    var onToggleOrder: (() -> Unit)? = null
    /** Hide / show the candidate notes. */
    var onToggleShowNotes: (() -> Unit)? = null
    var onUndo: (() -> Unit)? = null
    /** Chat button clicked. */
    var onChat: (() -> Unit)? = null

    private val notesButton: ImageTextButton
    private val orderButton: ImageTextButton
    private val showNotesButton: ImageTextButton
    private val undoButton: ImageTextButton
    private val autoNotesButton: ImageTextButton
    private val chatButton: ImageTextButton

    init {
        notesButton     = iconButton(assets, assets.iconPencil)
        orderButton     = iconButton(assets, assets.iconSwapOrder)
        showNotesButton = iconButton(assets, assets.iconEye)
        // One-shot actions pass toggle = false so they get the secondary style and never stay
        // checked.
        undoButton      = iconButton(assets, assets.iconUndo, toggle = false)
        autoNotesButton = iconButton(assets, assets.iconAutoNotes, toggle = false)
        // Starts hidden; setChatVisible(true) is the only thing here that reveals it.
        chatButton      = iconButton(assets, assets.iconChat, toggle = false).apply { isVisible = false }
        val eraseButton = iconButton(assets, assets.iconErase, toggle = false)

        eraseButton.onClick { onErase?.invoke() }
        notesButton.onClick { onNotes?.invoke() }
        // The touchable switch already blocks taps while disabled; this check also drops any click
        // that reaches the listener anyway, so onAutoNotes never fires on a disabled button.
        autoNotesButton.onClick { if (!autoNotesButton.isDisabled) onAutoNotes?.invoke() }

        // Top row: erase, notes, auto-notes.
        val topRow = Table().apply {
            // Each cell pads GAP / 2 on every side, so neighbouring buttons end up a full GAP
            // apart.
            defaults().expandX().fillX().height(BUTTON_HEIGHT).pad(GAP / 2)
            add(eraseButton); add(notesButton); add(autoNotesButton)
        }
        add(topRow).growX()
        row()

        undoButton.onClick { onUndo?.invoke() }
        chatButton.onClick { onChat?.invoke() }
        orderButton.onClick { onToggleOrder?.invoke() }
        // Starts checked so the button matches notes being visible by default; setShowNotes(false)
        // unchecks it.
        showNotesButton.isChecked = true
        showNotesButton.onClick { onToggleShowNotes?.invoke() }

        // chat sits above the undo slot (a stack), so it renders over it.
        val undoSlot = Stack(undoButton, chatButton)

        val bottomRow = Table().apply {
            defaults().expandX().fillX().height(BUTTON_HEIGHT).pad(GAP / 2)
            add(undoSlot); add(orderButton); add(showNotesButton)
        }
        // Adds GAP / 2 to the cells' own GAP / 2 padding, giving a full GAP between the two rows.
        add(bottomRow).growX().padTop(GAP / 2)
    }

    // Toggleable buttons use the toggle style, the others the secondary style.
    private fun iconButton(assets: Assets, icon: Drawable, toggle: Boolean = true): ImageTextButton {
        val style = if (toggle) assets.toggleButton else assets.secondaryButton
        return ImageTextButton("", assets.iconButtonStyle(style, icon)).apply {
            // Icon size inside the button.
            imageCell.size(ICON_SIZE)
        }
    }

    /** Reflect whether notes mode is currently on. */
    fun setNotesActive(active: Boolean) {
        notesButton.isChecked = active
    }

    /** Reflect the current order: true = digit-first, false = cell-first. */
    fun setDigitFirst(digitFirst: Boolean) {
        orderButton.isChecked = digitFirst
    }

    /** Reflect whether the candidate notes are visible. */
    fun setShowNotes(visible: Boolean) {
        showNotesButton.isChecked = visible
    }

    /** Shows or hides the undo button. */
    fun setUndoVisible(visible: Boolean) {
        undoButton.isVisible = visible
    }

    /** Shows or hides the chat button and resets any cooldown dimming. */
    fun setChatVisible(visible: Boolean) {
        chatButton.isVisible = visible
        // Cancels any cooldown fade or shake still running; without it a finishing fade could dim
        // the button again after this reset.
        chatButton.clearActions()
        chatButton.color.a = 1f
    }

    /**
     * Starts the message cooldown: a quick bounce, then a dim that eases back to full
     * opacity over the rest of [seconds].
     */
    fun showChatCooldown(seconds: Float) {
        // Timing: a 0.24 s delay plus a 0.15 s dim uses 0.39 s, and the climb back gets the rest.
        // For seconds = 5 the climb takes 4.61 s. Below 0.49 s the climb is floored at 0.1 s, so
        // the animation then runs longer than seconds.
        bounce(chatButton)
        // After the little bounce settles: dim, then climb back to full.
        chatButton.addAction(
            Actions.sequence(
                Actions.delay(0.24f),
                Actions.alpha(COOLING_ALPHA, 0.15f),
                Actions.alpha(1f, (seconds - 0.39f).coerceAtLeast(0.1f), Interpolation.pow2In),
            ),
        )
    }

    /** "You can send a message now" — a quick little shake. */
    fun nudgeChat() {
        // A group only draws its rotation when transform is on, and the centre origin makes it
        // turn in place rather than around its corner.
        chatButton.setTransform(true)
        chatButton.setOrigin(Align.center)
        // The shake takes 0.26 s in total and always ends at rotation 0.
        chatButton.addAction(
            Actions.sequence(
                Actions.rotateTo(-8f, 0.05f),
                Actions.rotateTo(8f, 0.08f),
                Actions.rotateTo(-5f, 0.07f),
                Actions.rotateTo(0f, 0.06f),
            ),
        )
    }

    /** The chat icon's centre in STAGE coordinates. */
    fun chatButtonCenterOnStage(): Vector2 =
        chatButton.localToStageCoordinates(Vector2(chatButton.width / 2f, chatButton.height / 2f))

    /** The chat icon's top edge in STAGE coordinates. */
    fun chatButtonTopOnStage(): Float =
        chatButton.localToStageCoordinates(Vector2(0f, chatButton.height)).y

    companion object {
        private const val BUTTON_HEIGHT = 116f
        private const val GAP = 14f
        private const val ICON_SIZE = 76f
        // The cooldown reading: dimmed alpha right after sending.
        private const val COOLING_ALPHA = 0.4f
    }

    /** Enables or disables the auto-notes button, dimming it while disabled. */
    fun setAutoNotesEnabled(enabled: Boolean) {
        // Touchable.disabled stops input from reaching the button, and 0.5 alpha is the dimmed
        // look.
        autoNotesButton.isDisabled = !enabled
        autoNotesButton.touchable = if (enabled) Touchable.enabled else Touchable.disabled
        autoNotesButton.color.a = if (enabled) 1f else 0.5f
    }
}

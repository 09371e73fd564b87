package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

/**
 * The 1-9 entry pad. Each button shows a completion star once its digit is completed
 * and can be held in the armed style for the armed or hinted digit.
 */
class NumberPad(private val assets: Assets) : Table() {

    /** Invoked with the tapped digit. */
    var onDigitTapped: ((Int) -> Unit)? = null

    private val buttons = mutableMapOf<Int, TextButton>()
    private val stars = mutableMapOf<Int, Image>()
    private val pressRings = mutableMapOf<Int, Image>()
    /**
     * A missing entry counts as not completed; reads compare with `== true`.
     */
    private val completed = mutableMapOf<Int, Boolean>()

    /** Digit shown in the armed style (0 = none). */
    private var armedDigit = 0

    /** Digit suggested by a hint, also shown in the armed style (0 = none). */
    private var hintDigit = 0

    init {
        for (d in 1..9) {
            val button = TextButton(d.toString(), assets.padButton)
            button.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // A click toggles the button; keep `checked` tied to the digit's completion.
                    button.isChecked = completed[d] == true
                    bounce(button)
                    Audio.playClick()
                    onDigitTapped?.invoke(d)
                }
            })
            buttons[d] = button

            val star = Image(assets.padCompleteStar).apply { isVisible = false }
            stars[d] = star

            // Flags ride a non-touchable overlay so they never steal button clicks.
            val flags = Table().apply {
                touchable = Touchable.disabled
                top().right()
                add(star).size(32f).pad(1f)
            }

            // Peer-press flash ring drawn over the button; hidden until flashed.
            val ring = Image(assets.padPressRing).apply {
                isVisible = false
                touchable = Touchable.disabled
            }
            pressRings[d] = ring

            val cell = Stack().apply {
                add(button)
                add(ring)
                add(flags)
            }
            // Uniform cell widths spread the pad across its full width; height is fixed.
            add(cell).expandX().fillX().uniformX().minWidth(0f).height(BUTTON_HEIGHT).pad(2f)
        }
    }

    /** Marks `digit` as completed or not, updating its checked state and star. */
    fun setCompleted(digit: Int, completed: Boolean) {
        this.completed[digit] = completed
        buttons[digit]?.isChecked = completed
        stars[digit]?.isVisible = completed
        // Completion changes the style, so held styles are reapplied here as well.
        applyHeldStyles()
    }

    /** Holds the button for `digit` (0 = none) in the armed style. */
    fun setArmedDigit(digit: Int) {
        // 0 matches no key in `buttons`, so every button gets the plain style.
        armedDigit = digit
        applyHeldStyles()
    }

    /** Holds the button for the hinted `digit` (0 = none) in the armed style. */
    fun setHintDigit(digit: Int) {
        hintDigit = digit
        applyHeldStyles()
    }

    /** An active arm (hint or armed digit) takes the button; completed digits keep the plain style. */
    private fun applyHeldStyles() {
        for ((digit, button) in buttons) {
            button.style = when {
                (digit == armedDigit || digit == hintDigit) && completed[digit] != true ->
                    assets.padButtonArmed
                else -> assets.padButton
            }
        }
    }

    /** Briefly flashes the press ring of `digit` tinted with `color`, e.g. when a peer presses it. */
    fun flashPeerPress(digit: Int, color: Color) {
        // Digits outside 1..9 have no ring and are ignored.
        val ring = pressRings[digit] ?: return
        // Dropping the running sequence stops an earlier fadeOut and visible(false) from hiding
        // this new flash.
        ring.clearActions()
        ring.color.set(color)
        ring.isVisible = true
        // The alpha step restores full opacity after a previous fade left it at 0. Total flash
        // time is 0.45 + 0.35 = 0.8 s.
        ring.addAction(Actions.sequence(
            Actions.alpha(1f),
            Actions.delay(PRESS_FLASH_HOLD_SECONDS),
            Actions.fadeOut(PRESS_FLASH_FADE_SECONDS),
            Actions.visible(false),
        ))
    }

    /** Tears down every in-flight peer press flash immediately. */
    fun clearPeerPresses() {
        for (ring in pressRings.values) {
            // Actions are cleared first so a pending visible(false) cannot run after a later flash
            // starts.
            ring.clearActions()
            ring.isVisible = false
        }
    }

    companion object {
        private const val BUTTON_HEIGHT = 84f
        private const val PRESS_FLASH_HOLD_SECONDS = 0.45f
        private const val PRESS_FLASH_FADE_SECONDS = 0.35f
    }
}

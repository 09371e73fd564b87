package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align

/** Attaches a click listener that runs [action] without boilerplate. */
fun Actor.onClick(action: () -> Unit) {
    addListener(object : ClickListener() {
        override fun clicked(event: InputEvent?, x: Float, y: Float) = action()
    })
}

/** Like [Actor.onClick], but unchecks the button first so it doesn't stay toggled. */
fun Button.onClick(action: () -> Unit) {
    addListener(object : ClickListener() {
        override fun clicked(event: InputEvent?, x: Float, y: Float) {
            // Unchecking before the action means the action already sees the button in its
            // unchecked state.
            isChecked = false
            action()
        }
    })
}

/**
 * Changes the top padding of the table only when it actually changes, and
 * invalidates the layout hierarchy in that case.
 *
 * Guarding with an equality check avoids needless re-layouts.
 */
fun Table.applyTopPadding(value: Float) {
    if (padTop == value) return
    padTop(value)
    invalidateHierarchy()
}

/**
 * Lets go of all keyboard and text focus of the screen and hides the
 * software keyboard.
 */
fun dismissKeyboard(stage: Stage) = with(stage) {
    unfocusAll()
    Gdx.input.setOnscreenKeyboardVisible(false)
}

/**
 * Shows [content] centered on a dimming scrim that blocks input to the rest
 * of the screen. Remove the returned overlay to dismiss it.
 *
 * With [dismissible], a close button is rendered in the content's top-right
 * corner that removes the overlay.
 */
fun Stage.showModal(assets: Assets, content: Actor, dismissible: Boolean = false): Table {
    // The close callback captures overlay before it is assigned, but it only runs on a click,
    // after the assignment below.
    lateinit var overlay: Table
    val dialog = if (dismissible) assets.withCloseButton(content) { overlay.remove() } else content
    overlay = Table().apply {
        setFillParent(true)
        // An enabled, full-screen scrim receives every touch, so input never reaches the actors
        // beneath the modal.
        touchable = Touchable.enabled
        background = TextureRegionDrawable(assets.whitePixel).tint(Theme.scrim)
        add(dialog).center()
    }
    addActor(overlay)
    return overlay
}

/** Side length of the close button. */
private const val CLOSE_BUTTON_SIZE = 76f

/** Lays [content] out as usual, with an overlapping close button in the top-right corner. */
private fun Assets.withCloseButton(content: Actor, onClose: () -> Unit): Table =
    Table().apply card@{
        add(content)
        // Packing first gives the card its final size from the content alone. The close button is
        // added with addActor rather than as a cell, so it overlaps without changing that size.
        pack()
        closeButton().apply {
            onClick(onClose)
            // Half the 76-unit size, 38, is subtracted below so that the button centers exactly on
            // the corner.
            setSize(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE)
            // Centered on the card's top-right corner.
            setPosition(this@card.width - CLOSE_BUTTON_SIZE / 2f, this@card.height - CLOSE_BUTTON_SIZE / 2f)
        }.also { addActor(it) }
    }

/** A quick tactile "bounce" feedback on an actor. */
fun bounce(actor: Actor) = with(actor) {
    // Groups only apply their scale to children when transform is enabled.
    if (this is Group) setTransform(true)
    // Clearing actions and resetting scale restarts the bounce cleanly when tapped again
    // mid-animation. The full pulse lasts 0.24 seconds.
    clearActions()
    setOrigin(Align.center)
    setScale(1f)
    addAction(
        Actions.sequence(
            Actions.scaleTo(1.4f, 1.4f, 0.12f, Interpolation.pow2Out),
            Actions.scaleTo(1f, 1f, 0.12f, Interpolation.pow2In),
        ),
    )
}

/** Makes sure that long labels are truncated instead of expanding the layout. */
fun <T : Label> Cell<T>.ellipsize(): Cell<T> {
    actor.setEllipsis(true)
    actor.setWrap(false)
    // A zero minimum width lets the cell shrink below the label's preferred width, which the
    // ellipsis needs in order to take effect.
    return growX().minWidth(0f)
}

/** The difficulty badge showing [label]; hidden when the label is blank. */
fun difficultyBadge(assets: Assets, label: String) = Table().apply {
    background = assets.badge
    pad(4f, 16f, 4f, 16f)
    add(Label(label, assets.bodyStrongStyle))
    isVisible = label.isNotBlank()
}

/** A button showing [icon] at [imageSize], styled as a secondary button. */
fun Assets.iconButton(icon: Drawable, imageSize: Float = 48f): ImageTextButton =
    ImageTextButton("", iconButtonStyle(secondaryButton, icon)).also { button ->
        button.imageCell.size(imageSize)
    }

/** The default back navigation button of a screen. */
fun backButton(assets: Assets): ImageTextButton = assets.iconButton(assets.iconBack)

/** The large `×` button in the top-right corner of modal dialogs. */
fun Assets.closeButton(): TextButton = TextButton("\u00D7", glyphButton)

/** A fullscreen background image using the vertical gradient. */
fun backgroundImage(assets: Assets): Image = Image(assets.gradientBackground).apply {
    setSize(Theme.WORLD_W, Theme.WORLD_H)
    setPosition(0f, 0f)
    touchable = Touchable.disabled
}

/** Party colors for the puzzle-complete fireworks. */
private fun fireworkColors() = listOf(
    Theme.primary,
    Theme.accent,
    Theme.boardNumber,
    Theme.festiveA,
    Theme.festiveB,
)

/** Shoots a few colorful particle bursts — the winner celebration. */
fun Stage.launchFireworks(assets: Assets, bursts: Int = 6) {
    // Burst k starts k × 0.35 seconds later, so with the default 6 the last one starts at 1.75
    // seconds.
    repeat(bursts) { burst ->
        addAction(
            Actions.sequence(
                Actions.delay(burst * 0.35f),
                Actions.run {
                    spawnFireworkBurst(
                        assets,
                        originX = MathUtils.random(120f, 600f),
                        originY = MathUtils.random(640f, 1088f),
                        color = fireworkColors().random(),
                    )
                },
            ),
        )
    }
}

/** One burst: colored particles flying in all directions and fading out. */
private fun Stage.spawnFireworkBurst(assets: Assets, originX: Float, originY: Float, color: Color) {
    // Twenty particles at 18-degree steps cover the full 360 degrees, each jittered by up to 8
    // degrees.
    repeat(20) { particle ->
        val angle = 18f * particle + MathUtils.random(-8f, 8f)
        val length = MathUtils.random(90f, 170f)
        val radians = angle * MathUtils.degreesToRadians
        val dx = MathUtils.cos(radians) * length
        val dy = MathUtils.sin(radians) * length
        val spark = Image(TextureRegionDrawable(assets.whitePixel)).apply {
            setSize(10f, 10f)
            setPosition(originX, originY)
            this.color.set(color)
        }
        addActor(spark)
        // Each spark removes itself once the 0.9-second fade and scale finish. The move ends
        // earlier, at 0.8 seconds.
        spark.addAction(
            Actions.sequence(
                Actions.parallel(
                    Actions.moveBy(dx, dy, 0.8f, Interpolation.pow2Out),
                    Actions.fadeOut(0.9f),
                    Actions.scaleTo(0.3f, 0.3f, 0.9f),
                ),
                Actions.removeActor(),
            ),
        )
    }
}

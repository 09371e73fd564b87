package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Chat speech bubbles, one per sender: a bubble tinted in the sender's accent pops up above an
 * anchor point with a small bounce, bobs, then rises and fades away. The layer follows the
 * board's scroll offset and ignores touches, so clicks pass through.
 */
class ChatBubbleLayer(private val assets: Assets) : Group() {

    // One live bubble per sender: a new message from someone replaces their old one immediately.
    private val bubblesBySender: MutableMap<String, Actor> = LinkedHashMap()

    /** Vertical offset applied to the whole layer every frame, so bubbles follow the board scroll. */
    var scrollOffset: () -> Float = { 0f }

    /**
     * The layer and its bubbles never take input, so taps fall through to the board underneath.
     */
    init { touchable = Touchable.disabled }

    override fun act(delta: Float) {
        y = scrollOffset()
        super.act(delta) // moves all children in the same frame the scroll changed
    }

    /**
     * Shows [text] in a bubble tinted with [accent], its tail pointing at [anchor] (stage
     * coordinates). A previous bubble from the same [senderKey] is dismissed first.
     */
    fun show(senderKey: String, text: String, accent: Color, anchor: Vector2) {
        // Removed from the map before the new bubble is added, so each sender has at most one
        // entry.
        bubblesBySender.remove(senderKey)?.let { dismiss(it) }
        y = scrollOffset() // no one-frame jump from a previous board-scroll change
        // Stage y minus the layer's scroll offset gives the layer's local y. For example, anchor.y
        // 900 with an offset of 120 gives 780.
        val baseY = anchor.y - y
        val label = Label(text, assets.bodyLargeStrongStyle).apply { setAlignment(Align.center) }

        // The bubble body: the fill with the accent-tinted ring on top.
        val sheet = Table().apply {
            background = Drawables.layered(assets.chatBubbleFill, assets.chatBubbleRing.tint(accent))
            pad(16f, 24f, 16f, 24f)
        }
        // Text wider than MAX_TEXT_WIDTH wraps instead of running off-screen.
        if (label.prefWidth > MAX_TEXT_WIDTH) {
            label.setWrap(true)
            sheet.add(label).width(MAX_TEXT_WIDTH)
        } else {
            sheet.add(label)
        }

        val tail = Image(assets.chatBubbleTail).apply { color.set(accent) }

        val bubble = Table()
        bubble.touchable = Touchable.disabled
        bubble.add(sheet).row()
        val tailCell = bubble.add(tail).size(TAIL_W, TAIL_H).padTop(-4f) // pulls the tail up onto the rim
        bubble.pack()

        // Clamp inside the screen; the tail keeps pointing at the anchor even if the bubble had to slide.
        val stageW = stage?.viewport?.worldWidth ?: Theme.WORLD_W
        // The floor keeps maxX at or above EDGE_MARGIN. Without it, coerceIn below would throw for
        // a bubble wider than the screen.
        val maxX = (stageW - EDGE_MARGIN - bubble.width).coerceAtLeast(EDGE_MARGIN)
        // Example: stage 720, bubble 200 gives maxX 504, and an anchor at x 690 wants 590, which
        // is clamped to 504.
        val x = (anchor.x - bubble.width / 2f).coerceIn(EDGE_MARGIN, maxX)
        // The tail centre stays clear of the rounded corners.
        val maxTail = bubble.width - 22f - TAIL_W / 2f
        // Continuing the example: maxTail = 200 - 22 - 18 = 160, and 690 - 504 = 186 is clamped to
        // 160. The tail sits as close to the anchor as the corner allows.
        val tailCenter = if (maxTail > 40f) {
            (anchor.x - x).coerceIn(40f, maxTail)
        } else {
            bubble.width / 2f // too narrow: centre it
        }

        // padLeft sets the tail's left edge, so subtracting half its width puts its centre at
        // tailCenter.
        tailCell.left().padLeft(tailCenter - TAIL_W / 2f)
        bubble.invalidate()
        // Lays the bubble out again with the new tail padding before it is placed, so the tail is
        // not in the wrong spot on the first frame.
        bubble.validate()
        bubble.setPosition(x, baseY)
        addActor(bubble)
        bubblesBySender[senderKey] = bubble

        animateIn(bubble, tailCenter, senderKey)
    }

    /** Dismisses every visible bubble. */
    fun dismissAll() {
        // dismiss() leaves the map untouched, so iterating values and clearing afterwards sees
        // every bubble once.
        bubblesBySender.values.forEach { dismiss(it) }
        bubblesBySender.clear()
    }

    private fun animateIn(bubble: Table, tailCenter: Float, senderKey: String) {
        bubble.setTransform(true) // scale about the tail tip
        // Origin (tailCenter, 0) is the tail tip at the bubble's bottom, so scaling grows out of
        // the tip.
        bubble.setOrigin(tailCenter, 0f)
        bubble.setScale(0.2f)
        bubble.color.a = 0f
        bubble.addAction(
            Actions.sequence(
                Actions.parallel(          // ↓ pops in with a small bounce while rising
                    Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f, 0.2f, Interpolation.pow2Out),
                        Actions.scaleTo(1f, 1f, 0.16f, Interpolation.sineOut),
                    ),
                    Actions.fadeIn(0.14f),
                    Actions.moveBy(0f, RISE, 0.36f, Interpolation.pow2Out),
                ),
                Actions.moveBy(0f, BOB, HOLD_SECONDS / 2f, Interpolation.sine), // ↓ lazy bob
                Actions.moveBy(0f, -BOB, HOLD_SECONDS / 2f, Interpolation.sine),
                Actions.parallel(          // ↓ rises, shrinks and fades away
                    Actions.fadeOut(0.4f, Interpolation.pow2In),
                    Actions.moveBy(0f, LEAVE_RISE, 0.4f, Interpolation.pow2In),
                    Actions.scaleTo(0.85f, 0.85f, 0.4f, Interpolation.pow2In),
                ),
                Actions.run {   // ↓ clears its key only if IT still owns it (a newer message may have taken the slot)
                    if (bubblesBySender[senderKey] === bubble) bubblesBySender.remove(senderKey)
                },
                Actions.removeActor(),
            ),
        )
    }

    private fun dismiss(bubble: Actor) { // quick fade-and-shrink when a bubble is replaced or cleared
        // This also cancels animateIn's cleanup step, so callers remove the map entry themselves.
        bubble.clearActions()
        bubble.addAction(
            Actions.sequence(
                Actions.parallel(Actions.fadeOut(0.12f), Actions.scaleTo(0.8f, 0.8f, 0.12f, Interpolation.pow2In)),
                Actions.removeActor(),
            ),
        )
    }

    private companion object {
        const val TAIL_W = 36f
        const val TAIL_H = 22f
        const val EDGE_MARGIN = 16f
        const val MAX_TEXT_WIDTH = 300f // wider than this, the text wraps instead of overflowing the screen
        const val RISE = 18f
        // hovering: a lazy bob up and back down
        const val BOB = 5f
        /**
         * A bubble lives 0.36 s in + 2.6 s bobbing + 0.4 s out = 3.36 s unless it is replaced.
         */
        const val HOLD_SECONDS = 2.6f
        // leaving: drifts up while fading out
        const val LEAVE_RISE = 26f
    }
}

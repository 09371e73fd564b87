package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Table

/**
 * A Table that looks like a frosted-glass panel: a blurred snapshot of what lies behind it,
 * drawn inside the glass panel background.
 *
 * The snapshot is read back from the framebuffer at the start of the card's draw() call, so it
 * holds everything drawn before this card. Capture clamps to the back buffer bounds and skips
 * on a tiny rect or a zero-sized viewport.
 */
class GlassCard(assets: Assets) : Table() {
    private var backdrop: TextureRegion? = null
    private var pendingCapture = false

    init {
        background = assets.glassPanel
    }

    /** Adds the panel's inset to the given padding, so callers pass the content padding they want. */
    fun padInsideGlass(top: Float, left: Float, bottom: Float, right: Float) {
        pad(top + INSET, left + INSET, bottom + INSET, right + INSET)
    }

    /** Re-snapshots whatever is on screen behind this card at the start of its next draw() call —
     *  call this when the visuals behind it have changed, not every frame. */
    fun refreshBackdrop() { pendingCapture = true }

    /** Drops the blurred backdrop and its GPU texture, and cancels any pending capture. */
    fun clearBackdrop() {
        backdrop?.texture?.dispose()
        backdrop = null
        pendingCapture = false
    }

    /**
     * Capture runs before anything of this card is drawn, so the snapshot never contains the
     * card's own panel or children.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        if (pendingCapture) {
            // Cleared before capturing so that a capture that bails out is not retried every
            // frame.
            pendingCapture = false
            captureBackdrop(batch)
        }
        val bd = backdrop
        if (bd != null) {
            // Backdrop first, then super.draw() blends the glass panel on top. The batch tint is
            // saved and restored so it doesn't leak into the children drawn afterwards.
            batchColor.set(batch.color)
            // The backdrop follows the card's alpha times parentAlpha, so fading the card fades
            // the backdrop with it.
            batch.setColor(1f, 1f, 1f, color.a * parentAlpha)
            batch.draw(bd, x + INSET, y + INSET, width - INSET * 2f, height - INSET * 2f)
            batch.setColor(batchColor)
        }
        super.draw(batch, parentAlpha)
    }

    private fun captureBackdrop(batch: Batch) {
        // Disposes the previous texture first. Every early return below therefore leaves no
        // backdrop, and the card then shows only the panel.
        clearBackdrop()
        val st = stage ?: return
        if (width <= INSET * 2f || height <= INSET * 2f) return

        // Pending batched draws must reach the framebuffer before it is read back, or the snapshot
        // misses them.
        batch.flush()
        val vp = st.viewport
        // Guards the divisions by world size just below.
        if (vp.worldWidth <= 0f || vp.worldHeight <= 0f) return

        // cpy() is required because both calls write into tmp. Without it the two corners would be
        // the same vector.
        val bottomLeft = localToStageCoordinates(tmp.set(INSET, INSET)).cpy()
        val topRight = localToStageCoordinates(tmp.set(width - INSET, height - INSET))

        val scaleX = vp.screenWidth / vp.worldWidth
        val scaleY = vp.screenHeight / vp.worldHeight
        // Screen coordinates are in points; the framebuffer read wants back buffer pixels,
        // which differ from points on HiDPI displays.
        val bbScale = Gdx.graphics.backBufferWidth.toFloat() / Gdx.graphics.width.coerceAtLeast(1)
        val frameW = Gdx.graphics.backBufferWidth
        val frameH = Gdx.graphics.backBufferHeight
        // Bottom-left corner of the interior in back buffer pixels, then its size clamped to the buffer.
        val px = ((vp.screenX + bottomLeft.x * scaleX) * bbScale).toInt()
            .coerceIn(0, frameW - 1)
        val py = ((vp.screenY + bottomLeft.y * scaleY) * bbScale).toInt()
            .coerceIn(0, frameH - 1)
        val rx = ((topRight.x - bottomLeft.x) * scaleX * bbScale).toInt()
            .coerceAtMost(frameW - px)
        val ry = ((topRight.y - bottomLeft.y) * scaleY * bbScale).toInt()
            .coerceAtMost(frameH - py)
        if (rx < MIN_GRAB || ry < MIN_GRAB) return

        val raw = Pixmap.createFromFrameBuffer(px, py, rx, ry)
        // The blur works on a small copy, BACKDROP_WIDTH wide with the interior's aspect ratio.
        val interiorW = width - INSET * 2f
        val interiorH = height - INSET * 2f
        // Example: a 480x320 interior gives a 48x32 copy (48 * 320 / 480). The last argument
        // shrinks as the interior widens.
        val blurred = Drawables.frostedBackdrop(raw, BACKDROP_WIDTH, (BACKDROP_WIDTH * interiorH / interiorW).toInt(), 1296f / interiorW)
        raw.dispose()
        val tex = Texture(blurred).apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }
        blurred.dispose()
        // Framebuffer rows come back bottom-up, so the region is flipped vertically to display
        // upright.
        backdrop = TextureRegion(tex).apply { flip(false, true) }
    }

    companion object {
        /** Inset of the glass rim; also compensates content padding in padInsideGlass(). */
        const val INSET = 19f

        /** Width of the downscaled copy that gets blurred. */
        private const val BACKDROP_WIDTH = 48

        /** Below this size on either axis in back buffer pixels no snapshot is taken. */
        private const val MIN_GRAB = 16
    }

    private val tmp = Vector2()
    private val batchColor = Color()
}

package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * A read-only 9x9 board showing another player's progress: givens as digits, filled cells as hatching,
 * plus a cursor and short per-cell animations.
 */
class SpectatorBoard(private val assets: Assets) : Actor() {

    /** What a cell shows: nothing, a correct fill or a wrong one. */
    enum class Fill { EMPTY, SOLVED, WRONG }

    /** A discrete thing that happened to a cell, played as an animation on top of the board. */
    enum class Event { PLACED, WRONG, ERASED }

    /**
     * Row-major, index row * SIZE + col; a given of 0 means none.
     */
    private var givens: IntArray = IntArray(SIZE * SIZE)
    private var fills: Array<Fill> = Array(SIZE * SIZE) { Fill.EMPTY }

    /** The cell the cursor rests on, or -1 when it is hidden. */
    private var cursorRow = -1
    private var cursorCol = -1

    /** The colour the cursor, glow and fills are drawn in; white by default. */
    var hatchColor: Color = Color.WHITE

    /** The animations running right now, by cell. */
    private val anims = HashMap<Int, Anim>()

    /** One running cell animation; [previous] is the fill the cell had when it started. */
    private class Anim(val event: Event, val previous: Fill) {
        var age = 0f
    }

    private val layout = GlyphLayout()
    private val tmp = Color()

    /**
     * Arrays are kept as passed, not copied: they must hold 81 entries, and later changes by the
     * caller show on the next draw.
     */
    fun setBoard(givens: IntArray, fills: Array<Fill>) {
        this.givens = givens
        this.fills = fills
    }

    fun setCursor(row: Int, col: Int) {
        cursorRow = row
        cursorCol = col
    }

    /** Start animating the cell at [row]/[col]. [fills] must show the board as it stands *before* the
     *  event, since the current fill is kept as the animation's previous one. */
    fun animate(row: Int, col: Int, event: Event) {
        if (row !in 0 until SIZE || col !in 0 until SIZE) return
        // Replaces any animation already running on the cell, restarting at age 0.
        anims[row * SIZE + col] = Anim(event, fills[row * SIZE + col])
    }

    /** Drop every animation and hide the cursor. */
    fun reset() {
        anims.clear()
        cursorRow = -1
        cursorCol = -1
    }

    override fun act(delta: Float) {
        super.act(delta)
        if (anims.isEmpty()) return
        // Removing while iterating the map would fail, so the finished ones are collected first.
        val finished = ArrayList<Int>()
        for ((cell, anim) in anims) {
            anim.age += delta
            if (anim.age >= lifetime(anim.event)) finished.add(cell)
        }
        for (cell in finished) anims.remove(cell)
    }

    private fun lifetime(event: Event): Float = when (event) {
        // Lasts the longer of its two effects, max(0.35, 0.6) = 0.6 s.
        Event.PLACED -> max(SWEEP_SECONDS, RIPPLE_SECONDS)
        Event.WRONG -> FLASH_SECONDS
        Event.ERASED -> FADE_SECONDS
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val alpha = parentAlpha * color.a
        // Cell size comes from width but rows are placed down from the top using height, so the
        // board only lines up when square. Row 0 is on top: with height 900, it starts at y + 800.
        val cell = width / SIZE

        tmp.set(Color.WHITE).a = alpha
        batch.color = tmp
        assets.boardPanel.draw(batch, x - 8f, y - 8f, width + 16f, height + 16f)

        // Alternate 3x3 boxes get a tinted background.
        for (boxRow in 0 until 3) for (boxCol in 0 until 3) {
            // Odd box sums are tinted: four of the nine boxes, in a checkerboard.
            if ((boxRow + boxCol) % 2 == 0) continue
            fill(batch, x + boxCol * 3 * cell, y + boxRow * 3 * cell, 3 * cell, 3 * cell, Theme.boardCellAlt, alpha)
        }

        // The row, column and box of the cursor are tinted beneath everything else.
        drawUnitGlow(batch, cell, alpha)

        // Cells first, the grid lines go on top of them.
        for (row in 0 until SIZE) for (col in 0 until SIZE) {
            val index = row * SIZE + col
            // Given cells get no fill or animation; drawGivens puts their digit on top.
            if (givens[index] != 0) continue
            drawCell(batch, index, x + col * cell, y + height - (row + 1) * cell, cell, alpha)
        }

        drawGivens(batch, cell, alpha)

        // 0..SIZE gives 10 lines each way, thick at 0, 3, 6 and 9, each centred on its boundary.
        for (i in 0..SIZE) {
            val thick = i % 3 == 0
            val thickness = if (thick) 4f else 2f
            val color = if (thick) Theme.boardLineMajor else Theme.boardLineMinor
            fill(batch, x + i * cell - thickness / 2, y - thickness / 2, thickness, height + thickness, color, alpha)
            fill(batch, x - thickness / 2, y + i * cell - thickness / 2, width + thickness, thickness, color, alpha)
        }

        if (cursorRow in 0 until SIZE && cursorCol in 0 until SIZE)
            stroke(batch, x + cursorCol * cell, y + height - (cursorRow + 1) * cell, cell, hatchColor, alpha, CURSOR_STROKE)

        drawRipples(batch, cell, alpha)

        // Leaves the batch white so later draws aren't tinted.
        batch.setColor(1f, 1f, 1f, 1f)
    }

    /** The row, column and box of the cursor, faintly tinted in [hatchColor]. */
    private fun drawUnitGlow(batch: Batch, cell: Float, alpha: Float) {
        if (cursorRow !in 0 until SIZE || cursorCol !in 0 until SIZE) return
        val glow = alpha * UNIT_GLOW_ALPHA
        // Top-left of the cursor's box, e.g. row 5 → 3.
        val boxTop = cursorRow / 3 * 3
        val boxLeft = cursorCol / 3 * 3
        for (row in 0 until SIZE) for (col in 0 until SIZE) {
            val sameBox = row / 3 * 3 == boxTop && col / 3 * 3 == boxLeft
            if (row == cursorRow || col == cursorCol || sameBox)
                fill(batch, x + col * cell, y + height - (row + 1) * cell, cell, cell, hatchColor, glow)
        }
    }

    private fun drawCell(batch: Batch, index: Int, cellX: Float, cellY: Float, cell: Float, alpha: Float) {
        val anim = anims[index]
        if (anim == null) {
            drawFill(batch, fills[index], cellX, cellY, cell, alpha, 1f)
            return
        }
        when (anim.event) {
            // The hatch sweeps in line by line.
            Event.PLACED -> {
                val progress = (anim.age / SWEEP_SECONDS).coerceIn(0f, 1f)
                drawFill(batch, fills[index], cellX, cellY, cell, alpha, Interpolation.pow2Out.apply(progress))
            }
            // The current fill under a red flash that fades out.
            Event.WRONG -> {
                drawFill(batch, fills[index], cellX, cellY, cell, alpha, 1f)
                val progress = (anim.age / FLASH_SECONDS).coerceIn(0f, 1f)
                val fade = 1f - Interpolation.pow2Out.apply(progress)
                fill(batch, cellX, cellY, cell, cell, Theme.formError, alpha * fade)
            }
            // The previous fill fades out.
            Event.ERASED -> {
                val progress = (anim.age / FADE_SECONDS).coerceIn(0f, 1f)
                // Uses the fill saved by animate, since the current one may already be empty.
                drawFill(batch, anim.previous, cellX, cellY, cell, alpha * (1f - progress), 1f)
            }
        }
    }

    private fun drawFill(batch: Batch, state: Fill, cellX: Float, cellY: Float, cell: Float, alpha: Float, reveal: Float) {
        when (state) {
            Fill.EMPTY -> {}
            Fill.SOLVED -> hatch(batch, cellX, cellY, cell, hatchColor, alpha, reveal)
            Fill.WRONG -> {
                fill(batch, cellX, cellY, cell, cell, Theme.boardHighlightError, alpha)
                hatch(batch, cellX, cellY, cell, Theme.boardErrorText, alpha, reveal)
            }
        }
    }

    /** A placed cell sends out a growing, fading ring. */
    private fun drawRipples(batch: Batch, cell: Float, alpha: Float) {
        for ((index, anim) in anims) {
            if (anim.event != Event.PLACED) continue
            val progress = (anim.age / RIPPLE_SECONDS).coerceIn(0f, 1f)
            // The ring spreads up to 0.45 cell on each side as it fades and its stroke thins to
            // half.
            val grow = RIPPLE_SPREAD * cell * Interpolation.pow2Out.apply(progress)
            val row = index / SIZE
            val col = index % SIZE
            stroke(batch,
                x + col * cell - grow, y + height - (row + 1) * cell - grow,
                cell + 2 * grow, hatchColor, alpha * (1f - progress), CURSOR_STROKE * (1f - progress * 0.5f))
        }
    }

    private fun drawGivens(batch: Batch, cell: Float, alpha: Float) {
        val font = assets.fontNumber
        val scaleX = font.data.scaleX
        val scaleY = font.data.scaleY
        layout.setText(font, "8")
        if (layout.height > 0f) {
            // Sized from the height of "8" so digits are 0.42 of a cell: cell 100 with an 8
            // measuring 60 gives 0.7. Never scaled up.
            val target = DIGIT_HEIGHT * cell / layout.height
            val fit = target.coerceAtMost(1f)
            font.data.setScale(scaleX * fit, scaleY * fit)
        }
        val color = tmp.set(Theme.boardNumber)
        color.a = alpha
        font.color = color
        for (row in 0 until SIZE) for (col in 0 until SIZE) {
            val value = givens[row * SIZE + col]
            if (value == 0) continue
            layout.setText(font, value.toString())
            font.draw(batch, layout,
                x + col * cell + cell / 2 - layout.width / 2,
                y + height - row * cell - cell / 2 + layout.height / 2)
        }
        // Restore so the scale change doesn't outlast this draw.
        font.data.setScale(scaleX, scaleY)
    }

    private fun hatch(batch: Batch, cellX: Float, cellY: Float, cell: Float, c: Color, alpha: Float, reveal: Float) {
        val side = cell - HATCH_INSET * 2f
        if (side <= 0f || reveal <= 0f) return
        val left = cellX + HATCH_INSET
        val bottom = cellY + HATCH_INSET
        tmp.set(c).a *= alpha
        batch.color = tmp

        // Line offsets k span (-side, side): side 40 gives gap 16 and k = 32, 16, 0, -16, -32.
        val gap = 2f * side / HATCH_LINES
        // Only as many diagonal lines as the reveal allows.
        val lines = ceil(HATCH_LINES * reveal).toInt()
        var k = side - gap / 2
        var drawn = 0
        while (k > -side && drawn < lines) {
            val clampedLeft = left + max(0f, -k)
            val clampedBottom = bottom + max(0f, k)
            // The start is clamped onto the left or bottom edge; k = 0 in side 40 gives the full
            // diagonal, 40√2 ≈ 56.6.
            val length = (side - kotlin.math.abs(k)) * sqrt(2f)
            // Rotated 45° about its start, with origin y at half the thickness so it stays
            // centred.
            batch.draw(assets.whitePixel, clampedLeft, clampedBottom - HATCH_THICKNESS / 2, 0f, HATCH_THICKNESS / 2, length, HATCH_THICKNESS, 1f, 1f, 45f)
            k -= gap
            drawn++
        }
    }

    private fun stroke(batch: Batch, sx: Float, sy: Float, side: Float, c: Color, alpha: Float, thickness: Float) {
        fill(batch, sx, sy, side, thickness, c, alpha)
        fill(batch, sx, sy + side - thickness, side, thickness, c, alpha)
        fill(batch, sx, sy, thickness, side, c, alpha)
        fill(batch, sx + side - thickness, sy, thickness, side, c, alpha)
    }

    private fun fill(batch: Batch, fx: Float, fy: Float, fw: Float, fh: Float, c: Color, alpha: Float) {
        tmp.set(c).a *= alpha
        batch.color = tmp
        batch.draw(assets.whitePixel, fx, fy, fw, fh)
    }

    private companion object {
        const val SIZE = 9
        const val DIGIT_HEIGHT = 0.42f
        const val HATCH_INSET = 5f
        const val HATCH_LINES = 5
        const val HATCH_THICKNESS = 3f
        const val CURSOR_STROKE = 5f
        const val UNIT_GLOW_ALPHA = 0.13f

        const val FADE_SECONDS = 0.4f
        const val FLASH_SECONDS = 0.7f
        const val RIPPLE_SECONDS = 0.6f
        const val RIPPLE_SPREAD = 0.45f
        const val SWEEP_SECONDS = 0.35f
    }
}

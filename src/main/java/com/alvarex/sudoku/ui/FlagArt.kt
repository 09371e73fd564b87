/*
 * Paints the language selector's flag images in code rather than loading image files. build hands
 * Drawables.maskedTexture a 240x160 size, a corner radius and a painter lambda. paint then sends
 * the pixmap to one routine per language, and each routine fills bands, dots or shapes through
 * fillRect or Pixmap primitives.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Disposable
import com.alvarex.sudoku.i18n.Language

/**
 * Flag artwork for the language selector: one procedurally painted, rounded
 * pixmap per language, drawn with primitive shapes (filled rects, dots for
 * stars, a Brazil rhombus) instead of image assets.
 */
object FlagArt {
    // Painted at 3:2, matching FLAG_ASPECT.
    private const val WIDTH = 240
    /**
     * With WIDTH this gives 240 / 160 = 1.5, the same as FLAG_ASPECT. The corner radius in build
     * comes to 160 × 0.22 = 35.2 px.
     */
    private const val HEIGHT = 160

    // Canonical flag colours.
    private val USA_RED = Color.valueOf("B22234")
    private val USA_WHITE = Color.valueOf("FFFFFF")
    private val USA_BLUE = Color.valueOf("3C3B6E")
    private val GERMANY_BLACK = Color.valueOf("1A1A1A")
    private val GERMANY_RED = Color.valueOf("DD0000")
    private val GERMANY_GOLD = Color.valueOf("FFCE00")
    private val FRANCE_BLUE = Color.valueOf("0055A4")
    private val FRANCE_WHITE = Color.valueOf("FFFFFF")
    private val FRANCE_RED = Color.valueOf("EF4135")
    private val SPAIN_RED = Color.valueOf("AA151B")
    private val SPAIN_YELLOW = Color.valueOf("F1BF00")
    private val BRAZIL_GREEN = Color.valueOf("009C3B")
    private val BRAZIL_YELLOW = Color.valueOf("FEDF00")
    private val BRAZIL_BLUE = Color.valueOf("002776")

    /** A new drawable for [language], one per tile. */
    fun build(language: Language, disposables: MutableList<Disposable>): Drawable =
        Drawables.maskedTexture(WIDTH, HEIGHT, HEIGHT * FLAG_CORNER_FRACTION, { paint(language, it) }, disposables)

    private fun paint(language: Language, pm: Pixmap) {
        // Each Language value maps to exactly one painter, so a new language needs its own branch
        // here.
        when (language) {
            Language.ENGLISH -> paintUsa(pm)
            Language.GERMAN -> paintGermany(pm)
            Language.FRENCH -> paintFrance(pm)
            Language.SPANISH -> paintSpain(pm)
            Language.PORTUGUESE -> paintBrazil(pm)
        }
    }

    /** A simplified US flag: 13 alternating stripes, a blue canton filling
     *  the top-left 40% x 7/13, and a grid of dots for the stars. */
    private fun paintUsa(pm: Pixmap) {
        val w = pm.width
        // The stripe height is fractional: 160 / 13 ≈ 12.31 px.
        val stripeH = pm.height / 13f
        for (i in 0 until 13) {
            val c = if (i % 2 == 0) USA_RED else USA_WHITE
            // The extra pixel of height overlaps the next stripe, so truncating to ints leaves no
            // gaps. For example, stripe 1 starts at 12.31 → 12 with height 13.31 → 13.
            fillRect(pm, 0f, i * stripeH, w.toFloat(), stripeH + 1f, c)
        }
        val cantonW = w * 0.4f
        val cantonH = stripeH * 7f
        // Pixmap y runs downward from the top, so this rectangle covers the top-left corner: 96 px
        // wide and 7 × 12.31 ≈ 86 px tall.
        fillRect(pm, 0f, 0f, cantonW, cantonH, USA_BLUE)

        // 5x4 grid of stars, inset from the canton's edges.
        pm.setColor(USA_WHITE)
        val padX = cantonW * 0.14f
        val padY = cantonH * 0.16f
        val cols = 4
        val rows = 3
        val starSpacingX = (cantonW - padX * 2) / cols
        val starSpacingY = (cantonH - padY * 2) / rows
        // Here spacingX = (96 − 26.88) / 4 ≈ 17.3 and spacingY ≈ 19.5. The radius is int(17.3 ×
        // 0.22) = 3, and it never drops below 2.
        val starRadius = (Math.min(starSpacingX, starSpacingY) * 0.22f).toInt().coerceAtLeast(2)
        // Both ranges are inclusive, so they give 4 rows × 5 columns = 20 dots. The last dot in
        // each direction sits exactly one pad in from the canton's edge.
        for (row in 0..rows) for (col in 0..cols) {
            pm.fillCircle(
                (padX + col * starSpacingX).toInt(),
                (padY + row * starSpacingY).toInt(),
                starRadius,
            )
        }
    }

    private fun paintGermany(pm: Pixmap) {
        val w = pm.width.toFloat()
        val h = pm.height.toFloat()
        val third = h / 3f
        fillRect(pm, 0f, 0f, w, third, GERMANY_BLACK)
        fillRect(pm, 0f, third, w, third, GERMANY_RED)
        // The last band takes the remainder height, h − 2 × 53.33, so float truncation cannot
        // leave an unpainted strip at the bottom.
        fillRect(pm, 0f, third * 2, w, h - third * 2, GERMANY_GOLD)
    }

    private fun paintFrance(pm: Pixmap) {
        val w = pm.width.toFloat()
        val h = pm.height.toFloat()
        val third = w / 3f
        fillRect(pm, 0f, 0f, third, h, FRANCE_BLUE)
        fillRect(pm, third, 0f, third, h, FRANCE_WHITE)
        // The remaining width goes to the last band, just as it does for the bottom band in
        // paintGermany.
        fillRect(pm, third * 2, 0f, w - third * 2, h, FRANCE_RED)
    }

    private fun paintSpain(pm: Pixmap) {
        val w = pm.width.toFloat()
        val h = pm.height.toFloat()
        val quarter = h / 4f
        fillRect(pm, 0f, 0f, w, quarter, SPAIN_RED)
        // The middle band is two quarters tall, 80 px, between two 40 px red bands.
        fillRect(pm, 0f, quarter, w, quarter * 2, SPAIN_YELLOW)
        fillRect(pm, 0f, quarter * 3, w, h - quarter * 3, SPAIN_RED)
    }

    /** Brazil: a green field, a yellow rhombus and a blue disc; the disc's
     *  stars are not drawn. */
    private fun paintBrazil(pm: Pixmap) {
        val w = pm.width.toFloat()
        val h = pm.height.toFloat()
        fillRect(pm, 0f, 0f, w, h, BRAZIL_GREEN)

        val cx = w / 2f
        val cy = h / 2f
        val halfW = w * 0.42f
        val halfH = h * 0.42f
        pm.setColor(BRAZIL_YELLOW)
        // Two triangles share the vertical diagonal to form the rhombus: this one is the right
        // half and the next is the left. Its half-extents are 100.8 by 67.2 px.
        pm.fillTriangle(cx.toInt(), (cy - halfH).toInt(), (cx + halfW).toInt(), cy.toInt(), cx.toInt(), (cy + halfH).toInt())
        pm.fillTriangle(cx.toInt(), (cy - halfH).toInt(), cx.toInt(), (cy + halfH).toInt(), (cx - halfW).toInt(), cy.toInt())

        // The radius is 67.2 × 0.55 ≈ 36.96, which truncates to 36 px.
        val discRadius = Math.min(halfW, halfH) * 0.55f
        pm.setColor(BRAZIL_BLUE)
        pm.fillCircle(cx.toInt(), cy.toInt(), discRadius.toInt())
    }

    private fun fillRect(pm: Pixmap, x: Float, y: Float, w: Float, h: Float, color: Color) {
        pm.setColor(color)
        // Sizes are clamped to at least 1 px, so a band that truncates to zero still paints.
        pm.fillRectangle(x.toInt(), y.toInt(), w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1))
    }
}

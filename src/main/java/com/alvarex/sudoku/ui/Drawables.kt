package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Builds anti-aliased drawables at runtime. The corners are computed per-pixel
 * (rounded-box SDF with ~1px coverage), so the result is crisp at any size.
 *
 * The shading is signed-distance-field driven too: surfaces get a fill gradient,
 * drop shadows built from a stack of offset rounded boxes, and a rim light painted
 * in a thin band just inside the edge.
 */
object Drawables {

    /** Shadow/glow band around the body of [cardRaised]. */
    const val CARD_GLOW_PAD = 14

    /** Shadow band around the body of [glassPanel]. */
    const val GLASS_SHADOW_PAD = 16

    /**
     * Used as an eraser: written under None blending it clears pixels to alpha 0.
     */
    private val TRANSPARENT = Color(0f, 0f, 0f, 0f)

    /** Rounded rect with uniform color and softly anti-aliased edges. */
    fun roundedRect(radius: Float, color: Color, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        // With radius 10: d = 10 and size = 26, the split is 12 per side, and 2px remain to
        // stretch. A radius below 1 still gives d = 1 and size 8.
        val size = d * 2 + 6                      // corners plus a small stretchable center strip
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)     // write (possibly translucent) pixels as-is
        writeRoundedBox(pix, 0f, 0f, size.toFloat(), size.toFloat(), radius, color)
        val np = toNinePatch(pix, d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    /** Rounded rect with a flat outline. */
    fun roundedBorder(radius: Float, fill: Color, border: Color, borderWidth: Float, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2 + 6
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        writeRoundedBox(pix, 0f, 0f, size.toFloat(), size.toFloat(), radius, border)
        // SourceOver lets the fill's anti-aliased edge blend onto the border instead of cutting
        // holes into it.
        pix.setBlending(Pixmap.Blending.SourceOver)
        writeRoundedBox(pix, borderWidth, borderWidth, size - 2f * borderWidth, size - 2f * borderWidth, radius - borderWidth, fill)
        val np = toNinePatch(pix, d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    /** Just a white outline ring (no fill). */
    fun roundedRing(radius: Float, thickness: Float, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2 + 6
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        writeRoundedBox(pix, 0f, 0f, size.toFloat(), size.toFloat(), radius, Color.WHITE)
        // Blending is still None, so every pixel the inner box touches is overwritten with alpha
        // 0, punching out the ring's hole.
        writeRoundedBox(pix, thickness, thickness, size - 2f * thickness, size - 2f * thickness, radius - thickness, TRANSPARENT)
        val np = toNinePatch(pix, d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    /** Draws [bottom] then [top] with the same bounds — dress a drawable with overlays. */
    fun layered(bottom: Drawable, top: Drawable): Drawable = object : BaseDrawable(bottom) {
        // BaseDrawable(bottom) copies bottom's padding and min size, so layout follows the bottom
        // drawable.
        override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
            bottom.draw(batch, x, y, width, height)
            top.draw(batch, x, y, width, height)
        }
    }

    // Light direction driving the rim light: from the top-left. One shared light keeps
    // every surface's highlight consistent.
    private const val LIGHT_X = -0.7071f
    /**
     * Pixmap y grows downward, so negative Y points up. Edges whose outward normal has a positive
     * dot product with this vector face the light.
     */
    private const val LIGHT_Y = -0.7071f
    // How far (px) the rim light travels inward from the edges.
    private const val RIM_WIDTH = 1.8f

    // ---- Buttons (gradient fill, rim light, ambient shadow) ----

    /** Rest state: light-to-dark gradient fill, dark contour, full ambient shadow. */
    fun buttonRaised(radius: Float, base: Color, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2 + 6
        // With radius 20: pad = 6 (6.4 truncated), size = 46 and total = 58. The split is 6 + 20 +
        // 2 = 28, leaving the usual 2px center.
        val pad = (radius * 0.32f).toInt().coerceAtLeast(6)
        val total = size + pad * 2
        val pix = Pixmap(total, total, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.SourceOver)
        writeAmbientShadow(pix, pad.toFloat(), size.toFloat(), radius, 1.0f, 1.0f)
        writeRoundedBox(pix, pad.toFloat(), pad.toFloat(), size.toFloat(), size.toFloat(), radius,
            Color(base).lerp(Color.BLACK, 0.20f))
        // Inset 1px, so the darker contour box shows as a 1px outline.
        writeRoundedBoxGradient(pix, pad + 1f, pad + 1f, size - 2f, size - 2f, radius - 1f,
            Color(base).lerp(Color.WHITE, 0.13f), Color(base).lerp(Color.BLACK, 0.09f))
        writeRimLight(pix, pad.toFloat(), size.toFloat(), radius, 0.34f, 0.13f)
        val np = toNinePatch(pix, pad + d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    /** Pushed-in state: gradient flipped, tighter and weaker shadow, darker fill. */
    fun buttonPressed(radius: Float, base: Color, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2 + 6
        val pad = (radius * 0.32f).toInt().coerceAtLeast(6)
        val total = size + pad * 2
        val pix = Pixmap(total, total, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.SourceOver)
        writeAmbientShadow(pix, pad.toFloat(), size.toFloat(), radius, 0.45f, 0.75f)
        writeRoundedBox(pix, pad.toFloat(), pad.toFloat(), size.toFloat(), size.toFloat(), radius,
            Color(base).lerp(Color.BLACK, 0.26f))
        writeRoundedBoxGradient(pix, pad + 1f, pad + 1f, size - 2f, size - 2f, radius - 1f,
            Color(base).lerp(Color.BLACK, 0.14f), Color(base).lerp(Color.BLACK, 0.08f))
        writeRimLight(pix, pad.toFloat(), size.toFloat(), radius, 0.17f, 0.10f)
        val np = toNinePatch(pix, pad + d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    // ---- Cards (outer glow, border ring, flat fill) --------

    fun cardRaised(radius: Float, fill: Color, border: Color, borderWidth: Float, glow: Color, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2
        val pad = CARD_GLOW_PAD                     // shadow/glow band around the card body
        val total = size + 6 + pad * 2
        val pix = Pixmap(total, total, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.SourceOver) // layered translucent glow
        // The glow uses tone's RGB with its alpha multiplying every layer.
        writeAmbientShadow(pix, pad.toFloat(), (size + 6).toFloat(), radius, 1.15f, 1.5f, glow)
        // None makes the body replace the shadow pixels beneath it, so a translucent fill never
        // shows the glow through it.
        pix.setBlending(Pixmap.Blending.None)       // then write the card body as-is on top
        writeRoundedBox(pix, pad.toFloat(), pad.toFloat(), (size + 6).toFloat(), (size + 6).toFloat(), radius, border)
        writeRoundedBox(pix, pad + borderWidth, pad + borderWidth, size + 6 - 2f * borderWidth, size + 6 - 2f * borderWidth, radius - borderWidth, fill)
        pix.setBlending(Pixmap.Blending.SourceOver)
        writeRimLight(pix, pad.toFloat(), (size + 6).toFloat(), radius, 0.16f, 0.08f)
        val np = toNinePatch(pix, pad + d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    // ---- Glass panels (translucent fill + lit edge + drop shadow, glassmorphism) ----------

    fun glassPanel(radius: Float, fill: Color, edge: Color, edgeWidth: Float, disposables: MutableList<Disposable>): NinePatchDrawable {
        val d = radius.toInt().coerceAtLeast(1)
        val size = d * 2
        val pad = GLASS_SHADOW_PAD
        val total = size + 6 + pad * 2
        val pix = Pixmap(total, total, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.SourceOver)             // soft drop shadow
        writeAmbientShadow(pix, pad.toFloat(), (size + 6).toFloat(), radius, 1.15f, 1.4f)
        // As in cardRaised: the translucent glass fill is written as-is rather than composited
        // over the shadow.
        pix.setBlending(Pixmap.Blending.None)                   // lit-glass border ring...
        writeRoundedBox(pix, pad.toFloat(), pad.toFloat(), (size + 6).toFloat(), (size + 6).toFloat(), radius, edge)
        writeRoundedBox(pix, pad + edgeWidth, pad + edgeWidth, size + 6 - 2f * edgeWidth, size + 6 - 2f * edgeWidth, radius - edgeWidth, fill)
        pix.setBlending(Pixmap.Blending.SourceOver)             // rim light over the fill
        writeRimLight(pix, pad.toFloat(), (size + 6).toFloat(), radius, 0.42f, 0.16f)
        val np = toNinePatch(pix, pad + d + 2, disposables)
        pix.dispose()
        return NinePatchDrawable(np)
    }

    // ---- Frosted backdrop ----------

    /**
     * Copy of [shot] scaled to [width]x[height] (at least 4px each), box-blurred into an
     * opaque frost and clipped to a rounded rect of [radius] via [roundedMask]. Pure pixel
     * math (no GL).
     */
    fun frostedBackdrop(shot: Pixmap, width: Int, height: Int, radius: Float): Pixmap {
        // Guarantees at least a 4x4 pixmap even for zero or negative sizes.
        val w = width.coerceAtLeast(4)
        val h = height.coerceAtLeast(4)
        val pix = Pixmap(w, h, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        pix.setFilter(Pixmap.Filter.BiLinear)
        // Scales the whole shot into w x h with bilinear filtering, which also smooths the
        // downscale before blurring.
        pix.drawPixmap(shot, 0, 0, shot.width, shot.height, 0, 0, w, h)
        blurOpaque(pix, BACKDROP_BLUR_RADIUS)
        roundedMask(pix, radius)
        // Nothing here adds this pixmap to a disposables list, so the caller must dispose it. shot
        // is left untouched.
        return pix
    }

    private const val BACKDROP_BLUR_RADIUS = 2

    private fun blurOpaque(pm: Pixmap, radius: Int) {
        val w = pm.width
        val h = pm.height
        val src = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) src[y * w + x] = pm.getPixel(x, y)
        }
        if (radius >= 1) {
            val tmp = IntArray(src.size)
            // Separable box blur: horizontal into tmp, then vertical back into src. Radius 2
            // averages a 5-tap window per pass.
            boxPass(src, tmp, w, h, radius, horizontal = true)
            boxPass(tmp, src, w, h, radius, horizontal = false)
        }
        pm.setBlending(Pixmap.Blending.None)
        for (y in 0 until h) for (x in 0 until w) {
            // Force alpha to 255 (low byte of RGBA8888).
            pm.setColor(src[y * w + x] or 0xFF)
            pm.drawPixel(x, y)
        }
    }

    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val outer = if (horizontal) h else w
        val inner = if (horizontal) w else h
        for (o in 0 until outer) {
            for (i in 0 until inner) {
                var sr = 0
                var sg = 0
                var sb = 0
                var count = 0
                for (k in -radius..radius) {
                    val j = i + k
                    // Taps outside the row or column are dropped and the average is taken over
                    // those left. At i = 0 with radius 2 that is 3 taps. k = 0 is always in range,
                    // so count is never 0.
                    if (j < 0 || j >= inner) continue
                    val v = if (horizontal) src[o * w + j] else src[j * w + o]
                    sr += (v ushr 24) and 0xFF
                    sg += (v ushr 16) and 0xFF
                    sb += (v ushr 8) and 0xFF
                    count++
                }
                // Opaque RGBA8888 output.
                val out = ((sr / count) shl 24) or ((sg / count) shl 16) or ((sb / count) shl 8) or 0xFF
                if (horizontal) dst[o * w + i] = out else dst[i * w + o] = out
            }
        }
    }

    /** Scales alpha outside the rounded rect [0,w]x[0,h] with ~1px anti-aliased edges, so the
     *  pixmap takes on the rounded corner shape. */
    private fun roundedMask(pm: Pixmap, radius: Float) {
        val w = pm.width
        val h = pm.height
        val hw = w / 2f
        val hh = h / 2f
        val r = radius.coerceIn(0f, minOf(hw, hh))
        val tint = Color()
        pm.setBlending(Pixmap.Blending.None)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val cov = boxCoverage(x + 0.5f, y + 0.5f, hw, hh, hw, hh, r)
                // Only edge and outside pixels are rewritten; RGB is kept and alpha scaled.
                if (cov >= 1f) continue                         // fully inside — keep as painted
                val c = pm.getPixel(x, y)
                Color.rgba8888ToColor(tint, c)
                tint.a *= cov                                   // cov<=0 → fully transparent (alpha 0)
                pm.setColor(tint)
                pm.drawPixel(x, y)
            }
        }
    }

    // ---- Panels & decorations ------------------------------------------------------

    /** A solid 1x1 white pixel region — tint it to paint flat color quads into a Batch. */
    fun whitePixel(disposables: MutableList<Disposable>): TextureRegion {
        val pix = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pix.setColor(Color.WHITE)
        pix.fill()
        val tex = Texture(pix)
        pix.dispose()
        disposables.add(tex)
        return TextureRegion(tex)
    }

    /** A 2x[height] vertical gradient drawable. */
    fun verticalGradient(top: Color, bottom: Color, height: Int, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val h = height.coerceAtLeast(2)
        val pix = Pixmap(2, h, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        val c = Color()
        for (y in 0 until h) {
            // h is at least 2, so h - 1 is never 0. With h = 5 the rows get t = 0, 0.25, 0.5,
            // 0.75, 1.
            c.set(top).lerp(bottom, y / (h - 1f))
            pix.setColor(c)
            pix.drawPixel(0, y)
            pix.drawPixel(1, y)
        }
        val tex = Texture(pix)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        pix.dispose()
        disposables.add(tex)
        return TextureRegionDrawable(TextureRegion(tex))
    }

    /** A flat-filled five-point star. */
    fun star(size: Int, color: Color, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        val cx = size / 2f
        val outer = cx * 0.95f
        val inner = outer * 0.42f
        val poly = FloatArray(10 * 2)
        for (i in 0 until 10) {
            // Ten vertices 36° apart, alternating outer and inner radius. Pixmap y points down, so
            // -90° is up.
            val ang = (-Math.PI / 2 + i * Math.PI / 5).toFloat()   // first point straight up
            val r = if (i % 2 == 0) outer else inner
            poly[i * 2] = cx + r * Math.cos(ang.toDouble()).toFloat()
            poly[i * 2 + 1] = cx + r * Math.sin(ang.toDouble()).toFloat()
        }
        for (y in 0 until size) for (x in 0 until size) {
            // Pixel-center test only: the star's edges are not anti-aliased.
            if (pointInPolygon(x + 0.5f, y + 0.5f, poly)) {
                pix.setColor(color)
                pix.drawPixel(x, y)
            }
        }
        val tex = Texture(pix)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        pix.dispose()
        disposables.add(tex)
        return TextureRegionDrawable(TextureRegion(tex))
    }

    /** A [width]x[height] texture clipped to a rounded rect with anti-aliased edges; [paint]
     *  writes the interior (it may overdraw the corners; the mask clears them). */
    fun maskedTexture(width: Int, height: Int, radius: Float, paint: (Pixmap) -> Unit, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val content = Pixmap(width, height, Pixmap.Format.RGBA8888)
        content.setBlending(Pixmap.Blending.None)
        paint(content)
        val out = Pixmap(width, height, Pixmap.Format.RGBA8888)
        out.setBlending(Pixmap.Blending.None)
        val hw = width / 2f
        val hh = height / 2f
        val r = radius.coerceIn(0f, minOf(hw, hh))
        val tint = Color()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val cov = boxCoverage(x + 0.5f, y + 0.5f, hw, hh, hw, hh, r)
                // Pixels outside the rect are never written and stay transparent in the new
                // pixmap. Whatever paint drew there is dropped.
                if (cov <= 0f) continue
                Color.rgba8888ToColor(tint, content.getPixel(x, y))
                tint.a *= cov
                out.setColor(tint)
                out.drawPixel(x, y)
            }
        }
        content.dispose()
        val tex = Texture(out)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        out.dispose()
        disposables.add(tex)
        return TextureRegionDrawable(TextureRegion(tex))
    }

    // White icons: float geometry with ~1px anti-aliased edges.

    /** Speech bubble with three knocked-out dots. */
    fun speechBubbleIcon(size: Int, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        val s = size.toFloat()
        val hL = s * 0.08f; val hR = s * 0.92f                 // bubble body bounds
        val hT = s * 0.12f; val hB = s * 0.70f
        val cx = (hL + hR) / 2f; val cy = (hT + hB) / 2f
        val hw = (hR - hL) / 2f; val hh = (hB - hT) / 2f
        val corner = s * 0.20f
        val tailX = s * 0.24f; val tailY = s * 0.62f
        val tail = floatArrayOf(tailX, tailY, s * 0.50f, tailY, s * 0.20f, hR)  // tail below the body
        val dotR = s * 0.068f
        val dotY = (hT + hB) / 2f
        val dots = floatArrayOf(s * 0.31f, s * 0.50f, s * 0.69f)
        val tint = Color()
        for (y in 0 until size) for (x in 0 until size) {
            val px = x + 0.5f; val py = y + 0.5f
            val shape = maxOf(boxCoverage(px, py, cx, cy, hw, hh, corner), polygonCoverage(x, y, tail))
            if (shape <= 0f) continue
            var dot = 0f                                        // knock out the three dots
            var i = 0
            while (i < 3) {
                // Disc coverage with the same 1px ramp as boxCoverage. The strongest of the three
                // dots wins.
                dot = maxOf(dot, (dotR - Math.hypot((px - dots[i]).toDouble(), (py - dotY).toDouble()).toFloat() + 0.5f).coerceIn(0f, 1f))
                i++
            }
            // Dots reduce the bubble's alpha instead of painting over it, so they show as holes.
            val a = shape * (1f - dot)
            if (a <= 0f) continue
            tint.set(1f, 1f, 1f, a)
            pix.setColor(tint); pix.drawPixel(x, y)
        }
        return upload(pix, disposables)
    }

    /** Eight-tooth cog with a center hole. */
    fun gearIcon(size: Int, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        val s = size.toFloat()
        val cx = s / 2f
        val outer = s * 0.47f                                   // tooth tip radius
        val tipOut = s * 0.36f                                  // gear body radius
        val hole = s * 0.15f
        val hw = s * 0.105f                                     // tooth half-width
        val tint = Color()
        for (y in 0 until size) for (x in 0 until size) {
            val dx = (x + 0.5f - cx).toDouble(); val dy = (y + 0.5f - cx).toDouble()
            val d = Math.hypot(dx, dy).toFloat()
            if (d > outer + 1f) continue
            val ang = Math.atan2(dy, dx).toFloat()
            // Folds the angle into one 45° tooth period. Kotlin's % keeps the sign of a negative
            // atan2 result, so adding π/4 and taking % again wraps it into [0, π/4). Tooth center
            // lines then fall at phase π/8, i.e. at angles 0°, 45°, 90° and so on.
            val phase = ((ang + Math.PI.toFloat() / 8) % (Math.PI.toFloat() / 4) + Math.PI.toFloat() / 4) % (Math.PI.toFloat() / 4)
            // Angular offset times radius approximates arc length, so a tooth keeps the same
            // half-width hw at every radius.
            val across = abs(phase - Math.PI.toFloat() / 8) * d   // distance from the nearest tooth's center line
            val toothW = (hw - across + 0.5f).coerceIn(0f, 1f)
            val toothH = (outer - d + 0.5f).coerceIn(0f, 1f)
            val ring = (tipOut - d + 0.5f).coerceIn(0f, 1f)
            val holeCut = (hole - d + 0.5f).coerceIn(0f, 1f)
            val a = maxOf(toothW * toothH, ring) * (1f - holeCut)
            if (a <= 0f) continue
            tint.set(1f, 1f, 1f, a)
            pix.setColor(tint); pix.drawPixel(x, y)
        }
        return upload(pix, disposables)
    }

    /** A `[` bracket with an arrow pointing out to the right. */
    fun exitIcon(size: Int, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val pix = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        val s = size.toFloat()
        val half = s * 0.05f
        val x0 = s * 0.18f; val mid = s * 0.5f
        val y0 = s * 0.16f; val y1 = s * 0.84f
        val xArm = s * 0.56f                                    // top/bottom arms end here
        val yArrow = s * 0.36f                                  // arrow stem spans yArrow..(s*0.7) horizontally
        val head = floatArrayOf(s * 0.66f, s * 0.29f, s * 0.94f, mid, s * 0.66f, s * 0.71f)
        val tint = Color()
        for (y in 0 until size) for (x in 0 until size) {
            val py = y + 0.5f; val px = x + 0.5f
            // The half-height is extended by half so the bar reaches the arms' outer edges.
            val door = boxCoverage(px, py, x0, mid, half, (y1 - y0) / 2f + half, half)
            val shaft = maxOf(
                boxCoverage(px, py, (x0 + xArm) / 2f, y0, (xArm - x0) / 2f, half, half),        // arm — hugs the door top/bottom
                boxCoverage(px, py, (x0 + xArm) / 2f, y1, (xArm - x0) / 2f, half, half))
            val headPart = maxOf(
                boxCoverage(px, py, (yArrow + s * 0.7f) / 2f, mid, (s * 0.7f - yArrow) / 2f, half, half),  // stem
                polygonCoverage(x, y, head))                                                    // arrowhead
            val a = maxOf(door, shaft, headPart)
            if (a <= 0f) continue
            tint.set(1f, 1f, 1f, a)
            pix.setColor(tint); pix.drawPixel(x, y)
        }
        return upload(pix, disposables)
    }

    /** A down-pointing flat-filled white triangle with anti-aliased edges. */
    fun triangleDown(width: Int, height: Int, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val pix = Pixmap(width, height, Pixmap.Format.RGBA8888)
        pix.setBlending(Pixmap.Blending.None)
        // Pixmap y grows downward, so the apex at y = height is at the bottom.
        val poly = floatArrayOf(0f, 0f, width.toFloat(), 0f, width / 2f, height.toFloat())
        val tint = Color()
        for (y in 0 until height) for (x in 0 until width) {
            val cov = polygonCoverage(x, y, poly)
            if (cov <= 0f) continue
            tint.set(1f, 1f, 1f, cov)
            pix.setColor(tint); pix.drawPixel(x, y)
        }
        return upload(pix, disposables)
    }

    /** Fraction (0..1) of pixel [px,py] covered by the polygon — 4x4 ordered subsamples, so
     *  edges anti-alias at ~quarter-pixel accuracy. */
    private fun polygonCoverage(px: Int, py: Int, pts: FloatArray): Float {
        var hits = 0
        for (sy in 0 until 4) for (sx in 0 until 4) {
            // Subsamples sit at 0.125, 0.375, 0.625 and 0.875 within the pixel. 8 of 16 hits give
            // coverage 0.5.
            if (pointInPolygon(px + (sx + 0.5f) / 4f, py + (sy + 0.5f) / 4f, pts)) hits++
        }
        return hits / 16f
    }

    /**
     * Disposes the pixmap once uploaded. Only the texture is kept, registered in disposables.
     */
    private fun upload(pix: Pixmap, disposables: MutableList<Disposable>): TextureRegionDrawable {
        val tex = Texture(pix)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        pix.dispose()
        disposables.add(tex)
        return TextureRegionDrawable(TextureRegion(tex))
    }

    /** Even-odd ray cast. */
    private fun pointInPolygon(px: Float, py: Float, pts: FloatArray): Boolean {
        val n = pts.size / 2
        var inside = false
        // j trails i, so the first edge tested is the closing edge from the last vertex to the
        // first.
        var j = n - 1
        for (i in 0 until n) {
            val xi = pts[i * 2]; val yi = pts[i * 2 + 1]
            val xj = pts[j * 2]; val yj = pts[j * 2 + 1]
            // The division runs only when the edge straddles py, so yi != yj and it never divides
            // by 0.
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Soft shadow stack: ten concentric rounded rects grown outward around the body and
     * shifted down, alpha rising toward the body — a cheap stand-in for a blurred shadow.
     */
    private fun writeAmbientShadow(
        pm: Pixmap, pad: Float, size: Float, radius: Float, spread: Float, dark: Float,
        tone: Color = Color.BLACK,
    ) {
        val layers = 10
        // Pixmap y grows downward, so a positive offset moves the shadow down. For cardRaised: 14
        // * 0.34 * 1.15 ≈ 5.5px.
        val drop = pad * 0.34f * spread                 // downward offset of every layer
        val c = Color()
        // Outermost layer first. With dark = 1, the outermost layer (t = 1) has alpha 0.012 and
        // the innermost (t = 0.1) about 0.057. SourceOver stacking makes the overlap darker toward
        // the body.
        for (i in layers downTo 1) {
            val t = i / layers.toFloat()
            val grow = pad * t * spread
            // Quadratic falloff toward the outer layers.
            val f = 1f - t
            c.set(tone.r, tone.g, tone.b, (0.055f * dark * f * f + 0.012f * dark) * tone.a)
            // With spread > 1 the outer layers grow past pad (cardRaised: 14 * 1.15 ≈ 16.1 > 14).
            // writeRoundedBox clips them to the pixmap.
            writeRoundedBox(pm, pad - grow, pad - grow + drop, size + 2f * grow, size + 2f * grow, radius + grow, c)
        }
    }

    /**
     * Rim light: paints a thin band just inside the rounded rect's edge, white where the
     * edge faces the shared light source and black where it faces away, fading inward over
     * [RIM_WIDTH] px. [strengthLight]/[strengthDark] set each side's peak alpha.
     */
    private fun writeRimLight(pm: Pixmap, pad: Float, size: Float, radius: Float, strengthLight: Float, strengthDark: Float) {
        val h = size / 2f
        val ox = pad + h
        val oy = pad + h
        val r = radius.coerceIn(0f, h)
        val c = Color()
        val x0 = pad.toInt().coerceAtLeast(0)
        val y0 = pad.toInt().coerceAtLeast(0)
        val x1 = (pad + size).toInt().coerceAtMost(pm.width)
        val y1 = (pad + size).toInt().coerceAtMost(pm.height)
        for (y in y0 until y1) for (x in x0 until x1) {
            val px = x + 0.5f
            val py = y + 0.5f
            val qx = abs(px - ox) - (h - r)
            val qy = abs(py - oy) - (h - r)
            val sdf = hypot(max(qx, 0f), max(qy, 0f)) + min(max(qx, qy), 0f) - r
            val depth = -sdf
            if (depth <= 0f || depth >= RIM_WIDTH) continue // only the inner band
            // Fades with depth and with the edge pixel's own coverage. Depth 0.25 gives (1 -
            // 0.139) * 0.75 ≈ 0.65, and depth 1 gives about 0.44.
            val edge = (1f - depth / RIM_WIDTH) * (0.5f - sdf).coerceIn(0f, 1f)
            // Outward normal: radial in the corners, axis-aligned along the straight sides.
            var inx = if (px < ox) -1f else 1f
            var iny = if (py < oy) -1f else 1f
            // Both q positive means the pixel lies in a corner, so the normal points away from the
            // corner's arc center. Elsewhere the larger q picks the side the pixel is nearest.
            if (qx > 0f && qy > 0f) {
                val len = hypot(qx, qy).coerceAtLeast(1e-4f)
                inx = inx * qx / len
                iny = iny * qy / len
            } else if (qx > qy) iny = 0f else inx = 0f
            // The top edge (0, -1) gives dot 0.707 and is lit. The right edge (1, 0) gives -0.707
            // and is shaded. A normal at exactly 45° across the light gives 0 and draws nothing.
            val dot = LIGHT_X * inx + LIGHT_Y * iny
            val light = dot > 0f
            val tone = if (light) 1f else 0f
            val strength = (if (light) strengthLight else strengthDark) * pow15(abs(dot)) * edge
            // Skips writes too faint to matter. Blending is whatever the caller set, SourceOver in
            // every use here.
            if (strength <= 0.002f) continue
            c.set(tone, tone, tone, strength)
            pm.setColor(c)
            pm.drawPixel(x, y)
        }
    }

    /** x^1.5 without full pow. */
    private fun pow15(x: Float): Float = x * sqrt(x.toDouble()).toFloat()

    private fun toNinePatch(pix: Pixmap, split: Int, disposables: MutableList<Disposable>): NinePatch {
        val tex = Texture(pix)
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        disposables.add(tex)
        // Every side uses the same split, so the stretchable center is total minus twice the
        // split: 2px for each builder here. For roundedRect with radius 10 that is 26 - 2 * 12 =
        // 2. The pixmap is not disposed here; the caller disposes it after this returns.
        return NinePatch(tex, split, split, split, split) // 2D center strip is stretch-safe
    }

    /** Rounded rect fill with ~1px circular anti-aliasing on every corner and edge. */
    private fun writeRoundedBox(pm: Pixmap, ox: Float, oy: Float, w: Float, h: Float, radius: Float, color: Color) {
        val hw = w / 2f
        val hh = h / 2f
        val cx = ox + hw
        val cy = oy + hh
        val r = radius.coerceIn(0f, minOf(hw, hh))
        val tint = Color()
        // Bounds are truncated and clipped to the pixmap, so boxes extending past it are safe.
        // Each pixel uses the caller's blending; under None it replaces the existing pixel.
        val x0 = ox.toInt().coerceAtLeast(0)
        val y0 = oy.toInt().coerceAtLeast(0)
        val x1 = (ox + w).toInt().coerceAtMost(pm.width)
        val y1 = (oy + h).toInt().coerceAtMost(pm.height)
        for (y in y0 until y1) for (x in x0 until x1) {
            val cov = boxCoverage(x + 0.5f, y + 0.5f, cx, cy, hw, hh, r)
            if (cov <= 0f) continue
            tint.set(color.r, color.g, color.b, color.a * cov)
            pm.setColor(tint)
            pm.drawPixel(x, y)
        }
    }

    /** Same rounded rect, filled vertically top->bottom between two color stops. */
    private fun writeRoundedBoxGradient(pm: Pixmap, ox: Float, oy: Float, w: Float, h: Float, radius: Float, top: Color, bottom: Color) {
        val hw = w / 2f
        val hh = h / 2f
        val cx = ox + hw
        val cy = oy + hh
        val r = radius.coerceIn(0f, minOf(hw, hh))
        val rowColor = Color()
        val tint = Color()
        val x0 = ox.toInt().coerceAtLeast(0)
        val y0 = oy.toInt().coerceAtLeast(0)
        val x1 = (ox + w).toInt().coerceAtMost(pm.width)
        val y1 = (oy + h).toInt().coerceAtMost(pm.height)
        for (y in y0 until y1) {
            // t is measured from the box top at each row's center. With h = 10, the first row gets
            // 0.05.
            val t = ((y + 0.5f - oy) / h).coerceIn(0f, 1f)
            rowColor.set(top).lerp(bottom, t)
            for (x in x0 until x1) {
                val cov = boxCoverage(x + 0.5f, y + 0.5f, cx, cy, hw, hh, r)
                if (cov <= 0f) continue
                tint.set(rowColor.r, rowColor.g, rowColor.b, rowColor.a * cov)
                pm.setColor(tint)
                pm.drawPixel(x, y)
            }
        }
    }

    /** Coverage (0..1) of pixel center [px,py] by a rounded rect centered (cx,cy), half-size (hw,hh), radius [r]. */
    private fun boxCoverage(px: Float, py: Float, cx: Float, cy: Float, hw: Float, hh: Float, r: Float): Float {
        // qx and qy are positive only past the straight part of a side, and both are positive only
        // in a corner region. r must not exceed min(hw, hh), which callers ensure by clamping.
        val qx = kotlin.math.abs(px - cx) - (hw - r)
        val qy = kotlin.math.abs(py - cy) - (hh - r)
        // Signed distance to the rounded rect, negative inside and zero on the edge. A pixel
        // center on the edge gets coverage 0.5, one 0.5px inside gets 1, and one 0.5px outside
        // gets 0.
        val sdf = hypot(max(qx, 0f), max(qy, 0f)) + min(max(qx, qy), 0f) - r
        return (0.5f - sdf).coerceIn(0f, 1f)
    }
}

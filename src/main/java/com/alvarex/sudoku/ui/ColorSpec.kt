package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import kotlin.math.abs

/**
 * Builds each theme's palette from `colors.json`.
 * A role is a HUE (from the theme, the highlight, or a fixed number), a saturation, a
 * lightness and an avoidance constraint; player colors are placed at their offsets from the
 * theme hue, at least minSeparation degrees from the theme, highlight and earlier player hues.
 */
object ColorSpec {
    private enum class HueSource { THEME, HIGHLIGHT, FIXED }
    private class RoleSpec(
        val hueSource: HueSource,
        val fixedHue: Float,
        val offset: Float,
        val saturation: Float,
        val lightness: Float,
        val alpha: Float,
        val avoidTheme: Boolean,
        val avoidHighlight: Boolean,
        /** WCAG readability constraint; null = unconstrained. */
        val readability: Readability? = null,
    )

    /** WCAG: the role's fill must clear [minContrast] against [ground], else fall back. */
    private class Readability(val ground: String, val minContrast: Float, val fallback: RoleSpec)
    private class ModeSpec(val roles: Map<String, RoleSpec>, val player: RoleSpec)

    private var loaded = false
    private var minSeparation = 30f
    private lateinit var themeHues: Map<String, Pair<Float, Float>> // theme -> (hue, satScale)
    private lateinit var highlightHues: Map<String, Float>
    private lateinit var playerOffsets: List<Float>
    private lateinit var modes: Map<String, ModeSpec>

    private fun load() {
        // Parsing runs once and the result is cached; `loaded` is set only at the end, so a parse
        // that throws is retried on the next build.
        if (loaded) return
        val json = JsonReader().parse(Gdx.files.internal("colors.json"))
        minSeparation = json.getFloat("minSeparation", 30f)
        themeHues =
            json.get("themes").associate {
                it.name to (it.getFloat("hue") to it.getFloat("satScale", 1f))
            }
        highlightHues = json.get("highlights").associate { it.name to it.getFloat("hue") }
        playerOffsets = json.get("players").get("offsets").asFloatArray().toList()
        modes =
            json.get("modes").associate { mode ->
                val roles = mode.get("roles")
                mode.name to
                    ModeSpec(
                        roles =
                            roles.filter { it.name != "player" }.associate { it.name to parseRole(it) },
                        player = parseRole(roles.get("player")),
                    )
            }
        loaded = true
    }

    private fun parseRole(v: JsonValue): RoleSpec {
        val h = v.get("hue")
        val source =
            when {
                // No hue key gives a FIXED hue of 0. The string "highlight" selects the highlight
                // hue, any other string selects the theme hue, and a number is a fixed hue.
                h == null -> HueSource.FIXED
                h.isString -> if (h.asString() == "highlight") HueSource.HIGHLIGHT else HueSource.THEME
                else -> HueSource.FIXED
            }
        return RoleSpec(
            hueSource = source,
            fixedHue = if (source == HueSource.FIXED && h != null) h.asFloat() else 0f,
            offset = v.getFloat("offset", 0f),
            saturation = v.getFloat("s"),
            lightness = v.getFloat("l"),
            alpha = v.getFloat("a", 1f),
            avoidTheme = v.getBoolean("avoidTheme", false),
            avoidHighlight = v.getBoolean("avoidHighlight", false),
            readability =
                v.getString("readableOn", null)?.let { ground ->
                    Readability(
                        ground = ground,
                        minContrast = v.getFloat("minContrast", 3f),
                        fallback =
                            parseRole(
                                v.get("fallback")
                                    ?: error("readableOn '$ground' needs a fallback"),
                            ),
                    )
                },
        )
    }

    fun build(
        theme: ThemeName,
        brightness: Brightness,
        highlight: HighlightName,
    ): ThemePalette {
        load()
        val (themeHue, satScale) =
            themeHues[theme.name] ?: error("colors.json has no theme '${theme.name}'")
        val highlightHue = highlightHues[highlight.name] ?: error("colors.json has no highlight '${highlight.name}'")
        val mode = modes[brightness.name] ?: error("colors.json has no mode '${brightness.name}'")

        val colors =
            mode.roles
                .mapValues { (_, role) -> colorOf(themeHue, highlightHue, satScale, role) }
                .toMutableMap()

        // Post-pass (WCAG): re-derive constrained roles whose fill misses the contrast
        // ratio against their `readableOn` role.
        for ((name, role) in mode.roles) {
            // Roles are visited in file order, and each ground is read from `colors`. A ground
            // that was replaced earlier in the loop is checked in its fallback form. The fallback
            // itself is never re-checked.
            val rule = role.readability ?: continue
            val ground = colors[rule.ground] ?: error("'$name' is readableOn unknown role '${rule.ground}'")
            if (contrast(colors.getValue(name), ground) < rule.minContrast) {
                colors[name] = colorOf(themeHue, highlightHue, satScale, rule.fallback)
            }
        }

        // Players: each is spaced from the theme and highlight hues and from previously
        // placed players.
        return ThemePalette(colors, buildPlayerColors(mode.player, themeHue, highlightHue, satScale))
    }

    private fun colorOf(
        themeHue: Float,
        highlightHue: Float,
        satScale: Float,
        spec: RoleSpec,
    ): Color {
        val hue = resolveHue(spec, themeHue, highlightHue)
        // Theme-derived entries adopt the theme's character via satScale; fixed and
        // highlight-derived roles keep their exact saturation.
        val s = if (spec.hueSource == HueSource.THEME) spec.saturation * satScale else spec.saturation
        return hsl(hue, s, spec.lightness, spec.alpha)
    }

    /** WCAG relative luminance of a color (alpha ignored). */
    private fun luminance(c: Color): Float {
        // sRGB channel linearization: values at or below 0.03928 are linear, and the rest use the
        // 2.4 power curve.
        fun lin(v: Float) =
            if (v <= 0.03928f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
        return 0.2126f * lin(c.r) + 0.7152f * lin(c.g) + 0.0722f * lin(c.b)
    }

    /** WCAG contrast ratio in [1, 21] — symmetric, order-independent. */
    private fun contrast(
        a: Color,
        b: Color,
    ): Float {
        val la = luminance(a)
        val lb = luminance(b)
        // The +0.05 keeps the ratio finite. For example, white on black is (1 + 0.05) / (0 + 0.05)
        // = 21.
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }

    private fun resolveHue(
        role: RoleSpec,
        themeHue: Float,
        highlightHue: Float,
    ): Float {
        val base =
            when (role.hueSource) {
                HueSource.THEME -> themeHue
                HueSource.HIGHLIGHT -> highlightHue
                HueSource.FIXED -> role.fixedHue
            }
        val avoid = buildList {
            if (role.avoidTheme) add(themeHue)
            if (role.avoidHighlight) add(highlightHue)
        }
        // The offset is applied before avoidance, and the result may fall outside [0, 360); hsl
        // wraps it.
        return nearestClearOf(base + role.offset, avoid)
    }

    private fun buildPlayerColors(
        role: RoleSpec,
        themeHue: Float,
        highlightHue: Float,
        satScale: Float,
    ): List<Color> {
        // Players avoid the theme and highlight hues, then each hue already placed. Reordering the
        // offsets can therefore change later hues. The player role's offset and avoid flags are
        // not used here.
        val taken = mutableListOf(themeHue, highlightHue)
        return playerOffsets.map { off ->
            val placed = nearestClearOf(off + themeHue, taken)
            taken.add(placed)
            hsl(placed, role.saturation * satScale, role.lightness, role.alpha)
        }
    }

    // --- circular hue separation and HSL conversion ---

    /** Signed circular delta from [b] to [a], in (-180, 180]. */
    private fun signedDelta(
        a: Float,
        b: Float,
    ): Float {
        // Kotlin % keeps the sign of the dividend, giving (-360, 360). The two corrections fold
        // that into (-180, 180]. For example, a=10 and b=350 give -340, which becomes 20.
        var d = (a - b) % 360f
        if (d > 180f) d -= 360f
        if (d <= -180f) d += 360f
        return d
    }

    private fun isClear(
        taken: List<Float>,
        candidate: Float,
    ): Boolean = taken.all { abs(signedDelta(candidate, it)) >= minSeparation }

    /** [desired] if clear of every [taken] hue, else the nearest angle (walking outward) that is. */
    private fun nearestClearOf(
        desired: Float,
        taken: List<Float>,
    ): Float {
        if (isClear(taken, desired)) return desired
        // Whole-degree steps are tried upward first, so on a tie the higher hue wins. For example,
        // with minSeparation 30, taken [0] and desired 10, the result is 40.
        for (step in 1..180) {
            val up = desired + step
            if (isClear(taken, up)) return up
            val down = desired - step
            if (isClear(taken, down)) return down
        }
        return desired // degenerate: no clear angle exists.
    }

    /** HSL → color. h in degrees, s, l and a in 0–1. */
    fun hsl(
        h: Float,
        s: Float,
        l: Float,
        a: Float = 1f,
    ): Color {
        // Wraps any hue, including negative ones, into [0, 360). For example, -30 becomes 330.
        val hh = ((h % 360f) + 360f) % 360f
        val ss = s.coerceIn(0f, 1f)
        val ll = l.coerceIn(0f, 1f)
        // Chroma. For example, hsl(0, 1, 0.5) gives c=1, x=0 and m=0, which is pure red.
        val c = (1f - abs(2f * ll - 1f)) * ss
        val x = c * (1f - abs((hh / 60f) % 2f - 1f))
        val m = ll - c / 2f
        val (r, g, b) =
            when {
                hh < 60f -> Triple(c, x, 0f)
                hh < 120f -> Triple(x, c, 0f)
                hh < 180f -> Triple(0f, c, x)
                hh < 240f -> Triple(0f, x, c)
                hh < 300f -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
        return Color(r + m, g + m, b + m, a.coerceIn(0f, 1f))
    }

}

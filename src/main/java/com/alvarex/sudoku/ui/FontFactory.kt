package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.utils.Disposable
import kotlin.math.roundToInt

/** The glyphs rasterised: the freetype defaults (Latin-1) plus the few typographic marks the texts use. */
const val GAME_GLYPHS = FreeTypeFontGenerator.DEFAULT_CHARS + "…–—‘’“”€"

/**
 * Generates game fonts from the active [FontSettings] file at the requested
 * pixel size. For the built-in "Classic" option (or a missing file) it falls
 * back to LibGDX's default bitmap font scaled by the given factor, so a
 * broken custom font never leaves the UI without text.
 *
 * Every font it hands out is registered with [disposables]; the generator is
 * released by [dispose].
 */
class FontFactory(private val disposables: MutableList<Disposable>) {

    /**
     * The font choice is read once here, so a later FontSettings.select needs a new FontFactory.
     */
    private val generator: FreeTypeFontGenerator? = FontSettings.current.filePath?.let { path ->
        val file = Gdx.files.internal(path)
        if (!file.exists()) {
            Gdx.app.log("Fonts", "'${FontSettings.current.displayName}' font file missing at $path — using the built-in font instead.")
            null
        } else {
            FreeTypeFontGenerator(file)
        }
    }

    /**
     * A sharp font at [px] pixels. [fallbackScale] sizes the built-in font
     * only when no custom font applied.
     */
    fun sized(px: Int, fallbackScale: Float): BitmapFont {
        val font = generator?.let {
            val param = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                // Per-font size tweak from the manifest.
                size = (px * FontSettings.current.scale).roundToInt().coerceAtLeast(1)
                minFilter = Texture.TextureFilter.Linear
                magFilter = Texture.TextureFilter.Linear
                color = Color.WHITE
                // Only rasterize the glyphs the game needs.
                characters = GAME_GLYPHS
            }
            // If generation yields null, the built-in font is used instead.
            it.generateFont(param) ?: builtIn(fallbackScale)
        } ?: builtIn(fallbackScale)
        // Both paths register the font, so every font from here is disposed with the rest.
        disposables.add(font)
        return font
    }

    fun dispose() {
        // Only the generator is released here; the fonts are in disposables.
        generator?.dispose()
    }
}

private fun builtIn(scale: Float): BitmapFont = BitmapFont().apply {
    region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    // Lets scaled glyphs sit between whole pixels instead of snapping.
    setUseIntegerPositions(false)
    data.setScale(scale)
}

/**
 * A font from the file at [path] at [px] pixels, whatever font is selected; the built-in font
 * scaled by [fallbackScale] when the file is missing. Registered with [disposables].
 */
fun loadFixedFont(path: String, px: Int, fallbackScale: Float, disposables: MutableList<Disposable>): BitmapFont {
    val file = Gdx.files.internal(path)
    val font = if (!file.exists()) builtIn(fallbackScale) else {
        val generator = FreeTypeFontGenerator(file)
        val param = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = px
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
            characters = GAME_GLYPHS
        }
        (generator.generateFont(param) ?: builtIn(fallbackScale)).also { generator.dispose() }
    }
    disposables.add(font)
    return font
}

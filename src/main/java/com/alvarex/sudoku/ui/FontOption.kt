package com.alvarex.sudoku.ui

/**
 * One entry in the font-customization menu. To add a font, drop the `.ttf` into
 * `assets/fonts/` and add a line to `assets/fonts/fonts.txt`. [FontCatalog]
 * turns the manifest into this list automatically.
 */
data class FontOption(
    val displayName: String,
    /** Internal asset path of a .ttf, or null to use the built-in LibGDX font. */
    val filePath: String? = null,
    /**
     * Size multiplier applied on top of the normal size for this font only
     * (from the manifest), to compensate for a font that renders larger or
     * smaller at the same point size. 1.0 = no adjustment.
     */
    val scale: Float = 1f,
)

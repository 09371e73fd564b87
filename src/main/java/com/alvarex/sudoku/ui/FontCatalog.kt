package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx

/**
 * The font customization registry.
 *
 * Put the `.ttf` files in `assets/fonts/` and list them in `assets/fonts/fonts.txt`,
 * one per line as `Display Name | file.ttf` with an optional `| scale` size tweak.
 * [options] assembles the user-facing list automatically: the built-in "Classic"
 * font first, then every manifest entry whose file is actually present. Entries
 * pointing at missing files are skipped with a log line rather than crashing.
 */
object FontCatalog {
    private const val MANIFEST_PATH = "fonts/fonts.txt"

    /**
     * When set, only the font with this display name is offered (if it is
     * present). Null offers every font.
     */
    private val LOCKED_FONT: String? = "Montserrat"

    /** "Classic" (built-in) plus every manifest font whose file is present. Computed once. */
    val options: List<FontOption> by lazy {
        // Any read or parse failure leaves only Classic.
        val discovered = runCatching { parseManifest() }
            .onFailure { Gdx.app.error("Fonts", "Couldn't read $MANIFEST_PATH", it) }
            .getOrDefault(emptyList())
        val all = listOf(FontOption("Classic")) + discovered
        // The locked font is offered alone, without Classic. If it isn't present, every option is
        // offered.
        LOCKED_FONT?.let { name -> all.filter { it.displayName == name }.ifEmpty { null } } ?: all
    }

    private fun parseManifest(): List<FontOption> {
        val manifest = Gdx.files.internal(MANIFEST_PATH)
        if (!manifest.exists()) {
            Gdx.app.log("Fonts", "No $MANIFEST_PATH found — only Classic will be offered.")
            return emptyList()
        }
        return manifest.readString().lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val parts = line.split("|", limit = 3)
                // A line with no pipe is skipped.
                if (parts.size < 2) {
                    Gdx.app.error("Fonts", "Skipping malformed line in $MANIFEST_PATH: \"$line\"")
                    return@mapNotNull null
                }
                val name = parts[0].trim()
                val file = parts[1].trim()
                // A missing or non-numeric scale becomes 1. With limit 3, extra pipes stay in this
                // part, so that part fails to parse and gets scale 1 too.
                val scale = parts.getOrNull(2)?.trim()?.toFloatOrNull() ?: 1f
                // File names are relative to the fonts folder.
                val path = "fonts/$file"
                if (!Gdx.files.internal(path).exists()) {
                    Gdx.app.log("Fonts", "'$name' font file missing at $path — skipping (drop the .ttf in to enable it).")
                    return@mapNotNull null
                }
                FontOption(name, path, scale)
            }
            .toList()
    }
}

package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color

/**
 * THE theme entry point. Carries no color data of its own: it resolves the active ThemePalette
 * from ColorSpec and exposes one named getter per token, so a screen never sees a hex value.
 *
 * Palettes are resolved on demand and cached per (theme, brightness, highlight) combination.
 *
 * getters (not vals): every read resolves against the currently selected palette.
 */
object Theme {

    // --- World + spacing + radii (shared geometry, never colors) ---
    // The camera renders a fixed WORLD_W x WORLD_H space.
    const val WORLD_W = 720f          // portrait baseline
    /**
     * 720 x 1280 is a 9:16 portrait space; the spacing and radii below are in these world units,
     * not pixels.
     */
    const val WORLD_H = 1280f
    const val SPACE_XS = 8f
    const val SPACE_SM = 16f
    const val SPACE_MD = 24f
    const val SPACE_LG = 40f
    const val SPACE_XL = 64f
    const val RADIUS_SM = 14f
    const val RADIUS_MD = 22f
    const val RADIUS_LG = 30f

    // --- themes: three axes (base color x brightness x highlight), one active choice per axis.
    // Colors come from ColorSpec, not from constants here. ---
    fun paletteFor(
        name: ThemeName = activeName, brightness: Brightness = activeBrightness,
        highlight: HighlightName = activeHighlight,
    ): ThemePalette = cache.getOrPut(Triple(name, brightness, highlight)) {
        // Built only on the first request for a triple; the cache is never cleared, so it holds at
        // most one palette per combination.
        ColorSpec.build(name, brightness, highlight)
    }

    /**
     * Re-resolved on every access, so a select() takes effect at the next getter call without
     * notifying anyone.
     */
    val palette: ThemePalette get() = paletteFor()

    fun select(
        name: ThemeName = activeName, brightness: Brightness = activeBrightness,
        highlight: HighlightName = activeHighlight,
    ) {
        // Only records the choice; the palette is built lazily by the next read. Omitted arguments
        // keep the current axis, so select(brightness = Brightness.LIGHT) leaves theme and
        // highlight unchanged.
        activeName = name
        activeBrightness = brightness
        activeHighlight = highlight
    }

    fun currentName(): ThemeName = activeName
    fun currentBrightness(): Brightness = activeBrightness
    fun currentHighlight(): HighlightName = activeHighlight

    /**
     * Active choice until the first select().
     */
    private var activeName: ThemeName = ThemeName.BLUE
    private var activeBrightness: Brightness = Brightness.DARK
    private var activeHighlight: HighlightName = HighlightName.GREEN
    private val cache = mutableMapOf<Triple<ThemeName, Brightness, HighlightName>, ThemePalette>()

    // --- semantic palette (resolved from the ACTIVE palette) ---
    val bgTop get() = palette.role("bgTop");        val bgBottom get() = palette.role("bgBottom")
    val surface get() = palette.role("surface");    val surfaceAlt get() = palette.role("surfaceAlt")
    val surfaceLine get() = palette.role("surfaceLine")
    val primary get() = palette.role("primary");    val primaryDark get() = palette.role("primaryDark")
    val accent get() = palette.role("accent")
    val textPrimary get() = palette.role("textPrimary"); val textMuted get() = palette.role("textMuted")
    val textOnPrimary get() = palette.role("textOnPrimary")

    // --- board ---
    val boardPanel get() = palette.role("boardPanel")
    val boardCellAlt get() = palette.role("boardCellAlt")
    val boardLineMinor get() = palette.role("boardLineMinor"); val boardLineMajor get() = palette.role("boardLineMajor")
    /**
     * Getter names and role keys differ here (boardNote reads "noteAccent"); renaming a getter
     * does not rename its role, and the key must match the palette exactly.
     */
    val boardNumber get() = palette.role("boardNumber"); val boardNote get() = palette.role("noteAccent")
    /** Note digit drawn on a highlighted note candidate. */
    val boardNoteOnCandidate get() = palette.role("noteAccentOnCandidate")
    /**
     * A missing key throws at first read of the getter, not at startup.
     */
    val boardErrorText get() = palette.role("errorText")
    val boardHighlightSelected get() = palette.role("selectedBorder")
    val boardHighlightSame get() = palette.role("highlightSame")
    val boardHighlightError get() = palette.role("errorFill")
    val boardHighlightNoteCandidate get() = palette.role("noteCandidate")

    // --- completion / reward emphasis ---
    val gold get() = palette.role("complete")
    /**
     * Completion tokens keep reward-style names but read the "complete*" roles.
     */
    val goldDark get() = palette.role("completeBorder"); val textOnGold get() = palette.role("textOnComplete")
    val goldStar get() = palette.role("completeStar")
    /** Number pad: fill of an armed button. */
    val padArmed get() = palette.role("padArmed")
    /** Number pad: the digit sitting on an armed button. */
    val textOnPadArmed get() = palette.role("padArmedDigit")

    val formError get() = palette.role("formError")
    val scrim get() = palette.role("scrim")
    val glassFill get() = palette.role("glassFill")
    val glassEdge get() = palette.role("glassEdge"); val glassLine get() = palette.role("glassLine")
    val festiveA get() = palette.role("festiveA"); val festiveB get() = palette.role("festiveB")

    /** HUD timer readout. */
    val timerColor get() = palette.role("timer")
    /** Number-pad caption. */
    val padDigit get() = palette.role("padDigit")
    /** Information marks. */
    val icon get() = palette.role("icon")

    /** Per-player accents of the active palette. */
    val playerColors get() = palette.players
    /**
     * Not a constant despite the name: it is the active palette's player count and can change with
     * the theme.
     */
    val MAX_PLAYERS get() = playerColors.size

    // --- difficulty, in DIFFICULTY order: easy → expert. ---
    val difficultyColors get() = listOf(
        palette.role("difficultyEasy"),
        palette.role("difficultyMedium"),
        palette.role("difficultyHard"),
        palette.role("difficultyExpert"),
    )
    /** Difficulty-screen cards: fill and glow. */
    val difficultyCardFill get() = palette.role("difficultyCardFill")
    val difficultyCardGlow get() = palette.role("difficultyCardGlow")
    /** Per-difficulty fills for a selected difficulty, easy → expert. */
    val difficultySelectedFills get() = listOf(
        palette.role("difficultyEasySelected"),
        palette.role("difficultyMediumSelected"),
        palette.role("difficultyHardSelected"),
        palette.role("difficultyExpertSelected"),
    )

    // --- solver visuals: fills, edges, chips and chip texts. ---
    val solverUnit get() = palette.role("solverUnit")
    /**
     * Pattern, pattern-B (each with an Alt), place and eliminate each come as fill, edge, chip and
     * chip text; unit and link have a fill only.
     */
    val solverPattern get() = palette.role("solverPattern")
    val solverPatternAlt get() = palette.role("solverPatternAlt")
    val solverPatternB get() = palette.role("solverPatternB")
    val solverPatternBAlt get() = palette.role("solverPatternBAlt")
    val solverPlace get() = palette.role("solverPlace")
    val solverEliminate get() = palette.role("solverEliminate")
    val solverLink get() = palette.role("solverLink")
    val solverEdgePattern get() = palette.role("solverEdgePattern")
    val solverEdgePatternAlt get() = palette.role("solverEdgePatternAlt")
    val solverEdgePatternB get() = palette.role("solverEdgePatternB")
    val solverEdgePatternBAlt get() = palette.role("solverEdgePatternBAlt")
    val solverEdgePlace get() = palette.role("solverEdgePlace")
    val solverEdgeEliminate get() = palette.role("solverEdgeEliminate")
    /** Hint chips. */
    val solverChipPattern get() = palette.role("solverChipPattern")
    val solverChipPatternAlt get() = palette.role("solverChipPatternAlt")
    val solverChipPatternB get() = palette.role("solverChipPatternB")
    val solverChipPatternBAlt get() = palette.role("solverChipPatternBAlt")
    val solverChipPlace get() = palette.role("solverChipPlace")
    val solverChipEliminate get() = palette.role("solverChipEliminate")
    val solverChipTextPattern get() = palette.role("solverChipTextPattern")
    val solverChipTextPatternAlt get() = palette.role("solverChipTextPatternAlt")
    val solverChipTextPatternB get() = palette.role("solverChipTextPatternB")
    val solverChipTextPatternBAlt get() = palette.role("solverChipTextPatternBAlt")
    val solverChipTextPlace get() = palette.role("solverChipTextPlace")
    val solverChipTextEliminate get() = palette.role("solverChipTextEliminate")

    /** Difficulty accent for an index, clamped to the available range. */
    fun difficultyColor(index: Int): Color = difficultyColors[index.coerceIn(0, difficultyColors.size - 1)]
}

package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Disposable
import com.alvarex.sudoku.i18n.Language

/**
 * Owns every texture and generated image built here and frees them all in dispose(). Construction
 * reads Gdx.graphics and Gdx.files and creates textures, so it must run after the libGDX
 * application has started, on the render thread.
 */
class Assets : Disposable {
    /**
     * Declared first because property initializers run top to bottom. Every loader below appends
     * to this list, and one placed above it would see an uninitialized list.
     */
    private val disposables = mutableListOf<Disposable>()

    // One sized() call per font size; the factory is disposed once all fonts are built.
    private val fontFactory = FontFactory(disposables)
    val fontTitle: BitmapFont = fontFactory.sized(52, 3f)
    val fontHeading: BitmapFont = fontFactory.sized(32, 1.9f)
    val fontBody: BitmapFont = fontFactory.sized(21, 1.25f)
    val fontBodyLarge: BitmapFont = fontFactory.sized(26, 1.5f)
    val fontButton: BitmapFont = fontFactory.sized(27, 1.6f)
    val fontTitleLarge: BitmapFont = fontFactory.sized(66, 3.8f)
    val fontHeadingLarge: BitmapFont = fontFactory.sized(40, 2.35f)
    val fontButtonLarge: BitmapFont = fontFactory.sized(33, 1.95f)
    val fontNumber: BitmapFont = fontFactory.sized(51, 3f)
    val fontNote: BitmapFont = fontFactory.sized(26, 1.4f)
    val fontPadDigit: BitmapFont = fontFactory.sized(58, 3.35f)
    val fontFieldInput: BitmapFont = fontFactory.sized(28, 1.65f)
    /**
     * Built from its own font file, not through fontFactory.
     */
    val fontLoading: BitmapFont = loadFixedFont("fonts/game-fredoka.ttf", 46, 2.6f, disposables)

    init {
        // This block must stay below every sized() call, because initializers and init blocks run
        // in textual order. A font property added after it would call a factory that is already
        // disposed. fontLoading does not use the factory, so it is unaffected.
        fontFactory.dispose()
    }

    // A single white pixel, tinted for flat lines and text-field parts.
    val whitePixel: TextureRegion = Drawables.whitePixel(disposables)

    val panel: Drawable = Drawables.roundedRect(Theme.RADIUS_LG, Theme.surface, disposables)
    val boardPanel: Drawable = Drawables.roundedRect(Theme.RADIUS_MD, Theme.boardPanel, disposables)

    val standingsRow: Drawable = Drawables.roundedRect(Theme.RADIUS_MD, Theme.surfaceAlt, disposables)
    val standingsWinnerRow: Drawable = Drawables.roundedBorder(Theme.RADIUS_MD, Theme.surfaceAlt, Theme.primary, 4f, disposables)

    // Difficulty cards: one raised card per difficulty color, plus a selected variant with its own fill.
    private val difficultyCards =
        Theme.difficultyColors.map { base ->
            Drawables.cardRaised(Theme.RADIUS_MD, Theme.difficultyCardFill, base, 5f, Theme.difficultyCardGlow, disposables)
        }

    /**
     * zip stops at the shorter list, so this list can be shorter than difficultyCards. The clamp
     * below uses each list's own size.
     */
    private val difficultyCardsSelected =
        Theme.difficultyColors.zip(Theme.difficultySelectedFills).map { (base, fill) ->
            Drawables.cardRaised(Theme.RADIUS_MD, fill, base, 5f, Theme.difficultyCardGlow, disposables)
        }

    // Out-of-range indices clamp to the nearest card.
    fun difficultyCard(
        index: Int,
        selected: Boolean = false,
    ): Drawable {
        val cards = if (selected) difficultyCardsSelected else difficultyCards
        // An empty list throws here, because coerceIn rejects a maximum of -1 below the minimum of
        // 0.
        return cards[index.coerceIn(0, cards.size - 1)]
    }

    // Mode cards: a plain outline, and a thicker primary rim when selected.
    val modeCard: Drawable = Drawables.roundedBorder(Theme.RADIUS_MD, Theme.surfaceAlt, Theme.surfaceLine, 3f, disposables)
    val modeCardSelected: Drawable = Drawables.roundedBorder(Theme.RADIUS_MD, Theme.surfaceAlt, Theme.primary, 5f, disposables)

    // White rounded glyph shapes, tinted by the caller.
    val glyphHead: Drawable = Drawables.roundedRect(13f, Color.WHITE, disposables)
    val glyphBody: Drawable = Drawables.roundedRect(12f, Color.WHITE, disposables)
    val glyphBar: Drawable = Drawables.roundedRect(4f, Color.WHITE, disposables)

    // Dot glyphs: a filled circle and a hollow ring.
    val dotFilled: Drawable = Drawables.roundedRect(9f, Color.WHITE, disposables)
    val dotHollow: Drawable = Drawables.roundedRing(9f, 3f, disposables)

    // A neutral badge and a primary-colored one.
    val badge: Drawable = Drawables.roundedRect(Theme.RADIUS_SM, Theme.surfaceAlt, disposables)
    val badgeAccent: Drawable = Drawables.roundedRect(Theme.RADIUS_SM, Theme.primary, disposables)

    // Translucent glass card with a lighter edge.
    val glassPanel: Drawable = Drawables.glassPanel(Theme.RADIUS_LG, Theme.glassFill, Theme.glassEdge, 2.5f, disposables)

    // Hairline divider: the white pixel tinted to the glass line color.
    val glassLine: Drawable = TextureRegionDrawable(whitePixel).tint(Theme.glassLine)

    // White rounded tile for the loader.
    val loaderCell: Drawable = Drawables.roundedRect(Theme.RADIUS_SM, Color.WHITE, disposables)
    /**
     * The pressed variants below serve as both the down and the checked plate in the button
     * styles.
     */
    private val primaryUp = Drawables.buttonRaised(Theme.RADIUS_MD, Theme.primary, disposables)
    private val primaryDown = Drawables.buttonPressed(Theme.RADIUS_MD, Theme.primary, disposables)
    private val secondaryUp = Drawables.buttonRaised(Theme.RADIUS_MD, Theme.surfaceAlt, disposables)
    private val secondaryDown = Drawables.buttonPressed(Theme.RADIUS_MD, Theme.surfaceAlt, disposables)
    private val padUp = Drawables.buttonRaised(Theme.RADIUS_SM, Theme.surfaceAlt, disposables)
    private val padDown = Drawables.buttonPressed(Theme.RADIUS_SM, Theme.surfaceAlt, disposables)
    private val padComplete = Drawables.buttonRaised(Theme.RADIUS_SM, Theme.gold, disposables)
    private val padArmedUp = Drawables.buttonRaised(Theme.RADIUS_SM, Theme.padArmed, disposables)
    private val padArmedDown = Drawables.buttonPressed(Theme.RADIUS_SM, Theme.padArmed, disposables)

    // Gold star shown on a completed digit pad.
    val padCompleteStar: Drawable = Drawables.star(28, Theme.goldStar, disposables)

    // Ring drawn over a pressed pad, tinted by the caller.
    val padPressRing: Drawable = Drawables.roundedRing(Theme.RADIUS_SM, 5f, disposables)

    // Small white chip for solver marks on a digit pad, tinted by the caller.
    val solverMarkChip: Drawable = Drawables.roundedRect(6f, Color.WHITE, disposables)

    // Chrome icons, loaded for the device's density bucket and tinted with the theme icon color.
    private val iconDensityDir: String = iconDensityDirFor(Gdx.graphics.density)

    val iconBack = loadIcon("back")
    val iconPause = loadIcon("pause")
    val iconErase = loadIcon("erase")
    val iconPencil = loadIcon("pencil")
    val iconAutoNotes = loadIcon("auto_notes")
    val iconUndo = loadIcon("undo")
    val iconSwapOrder = loadIcon("swap_order")
    val iconEye = loadIcon("eye")
    val iconChat: Drawable = Drawables.speechBubbleIcon(192, disposables).tint(Theme.icon)
    val iconSettings: Drawable = Drawables.gearIcon(192, disposables).tint(Theme.icon)
    val iconLeave: Drawable = Drawables.exitIcon(192, disposables).tint(Theme.icon)

    // Chat bubble: a surface fill, a ring and a downward tail.
    val chatBubbleFill: Drawable = Drawables.roundedRect(Theme.RADIUS_MD, Theme.surface, disposables)
    val chatBubbleRing: NinePatchDrawable = Drawables.roundedRing(Theme.RADIUS_MD, 4f, disposables)
    val chatBubbleTail: Drawable = Drawables.triangleDown(36, 22, disposables)

    // Trophy cup artwork.
    val cupIcon = loadImage("cup.png")

    val gradientBackground = Drawables.verticalGradient(Theme.bgTop, Theme.bgBottom, 512, disposables)

    val titleStyle = Label.LabelStyle(fontTitle, Theme.textPrimary)
    val headingStyle = Label.LabelStyle(fontHeading, Theme.textPrimary)
    val titleLargeStyle = Label.LabelStyle(fontTitleLarge, Theme.textPrimary)
    val headingLargeStyle = Label.LabelStyle(fontHeadingLarge, Theme.textPrimary)
    val bodyStyle = Label.LabelStyle(fontBody, Theme.textMuted)
    val bodyStrongStyle = Label.LabelStyle(fontBody, Theme.textPrimary)
    val bodyLargeStyle = Label.LabelStyle(fontBodyLarge, Theme.textMuted)
    val bodyLargeStrongStyle = Label.LabelStyle(fontBodyLarge, Theme.textPrimary)

    // Text that renders atop a primary-colored surface, in the theme's on-primary text color.
    val bodyLargeOnPrimaryStyle = Label.LabelStyle(fontBodyLarge, Theme.textOnPrimary)
    val buttonLargeOnPrimaryStyle = Label.LabelStyle(fontButtonLarge, Theme.textOnPrimary)

    val titleLargeAccentStyle = Label.LabelStyle(fontTitleLarge, Theme.primary)
    val timerStyle = Label.LabelStyle(fontHeadingLarge, Theme.timerColor)
    val timerPausedStyle = Label.LabelStyle(fontHeadingLarge, Theme.textMuted)
    val sectionTitleStyle = Label.LabelStyle(fontBody, Theme.textMuted)
    val sectionTitleLargeStyle = Label.LabelStyle(fontBodyLarge, Theme.textMuted)
    val toastStyle = Label.LabelStyle(fontBody, Theme.formError)

    /**
     * The pressed plate also serves as the checked plate.
     */
    val primaryButton =
        TextButton.TextButtonStyle(primaryUp, primaryDown, primaryDown, fontButton).apply {
            fontColor = Theme.textOnPrimary
            // Shifts the label 3 down while pressed, matching the pressed plate.
            pressedOffsetY = -3f
        }

    val secondaryButton =
        TextButton.TextButtonStyle(secondaryUp, secondaryDown, secondaryDown, fontButton).apply {
            fontColor = Theme.textPrimary
            pressedOffsetY = -3f
        }

    // Secondary button with the title font, for single-glyph labels.
    val glyphButton =
        TextButton.TextButtonStyle(secondaryButton).apply {
            font = fontTitle
        }

    // Two-state toggle: a secondary plate that turns primary when checked.
    val toggleButton =
        TextButton.TextButtonStyle(secondaryUp, secondaryDown, primaryDown, fontButton).apply {
            fontColor = Theme.textPrimary
            checkedFontColor = Theme.textOnPrimary
            pressedOffsetY = -3f
        }

    // Larger-font variants of the button styles above.
    val primaryButtonLarge =
        TextButton.TextButtonStyle(primaryButton).apply {
            font = fontButtonLarge
        }

    val secondaryButtonLarge =
        TextButton.TextButtonStyle(secondaryButton).apply {
            font = fontButtonLarge
        }

    val toggleButtonLarge =
        TextButton.TextButtonStyle(toggleButton).apply {
            font = fontButtonLarge
        }

    // Digit pads; the checked (complete) state turns gold.
    val padButton =
        TextButton.TextButtonStyle(padUp, padDown, padComplete, fontPadDigit).apply {
            fontColor = Theme.padDigit
            checkedFontColor = Theme.textOnGold
            // Without checkedDown, pressing a completed pad falls back to the down plate. With it,
            // the gold plate stays while pressed.
            checkedDown = padComplete
            pressedOffsetY = -2f
        }

    // Armed variant of the digit pads.
    val padButtonArmed =
        TextButton.TextButtonStyle(padArmedUp, padArmedDown, padComplete, fontPadDigit).apply {
            fontColor = Theme.textOnPadArmed
            checkedFontColor = Theme.textOnGold
            checkedDown = padComplete
            pressedOffsetY = -2f
        }

    // Radio button parts: a ring, off and on, and a center dot.
    val radioDiameter = 32f
    /**
     * A corner radius of half the diameter, which is 16 for a diameter of 32.
     */
    val radioRingOff: Drawable = Drawables.roundedBorder(radioDiameter / 2f, Theme.surface, Theme.textMuted, 3f, disposables)
    val radioRingOn: Drawable = Drawables.roundedBorder(radioDiameter / 2f, Theme.surface, Theme.primary, 3f, disposables)
    /**
     * The dot radius is 0.22 × 32 = 7.04.
     */
    val radioDot: Drawable = Drawables.roundedRect(radioDiameter * 0.22f, Theme.primary, disposables)

    // Slider: an 18px rounded track, a primary fill before the knob, and a 48px ringed knob.
    val sliderStyle: Slider.SliderStyle =
        run {
            // Both bars get a minHeight of 18, so the track and fill keep the same thickness.
            val track = Drawables.roundedRect(7f, Theme.surfaceAlt, disposables).apply { minHeight = 18f }
            val fill = Drawables.roundedRect(7f, Theme.primary, disposables).apply { minHeight = 18f }
            val knob =
                Drawables.roundedBorder(Theme.RADIUS_MD, Theme.primary, Theme.surface, 5f, disposables).apply {
                    minWidth = 48f
                    minHeight = 48f
                }
            // knobBefore paints the primary fill along the track from its start up to the knob.
            Slider.SliderStyle(track, knob).apply { knobBefore = fill }
        }

    private val swatchDiameter = 72f
    private val swatchStylesByTheme: Map<ThemeName, Button.ButtonStyle> =
        ThemeName.entries.associateWith { name ->
            val color = Theme.paletteFor(name).role("primary")
            // A corner radius of half the 72 swatch diameter, which is 36.
            val fill = Drawables.roundedRect(swatchDiameter / 2f, color, disposables)
            // The checked state adds a thick ring in the text color.
            val ring = Drawables.roundedBorder(swatchDiameter / 2f, color, Theme.textPrimary, 6f, disposables)
            // Down repeats the fill, so a press shows no change. Only the checked state adds the
            // ring.
            Button.ButtonStyle(fill, fill, ring)
        }
    private val swatchStylesByHighlight: Map<HighlightName, Button.ButtonStyle> =
        HighlightName.entries.associateWith { name ->
            val color = Theme.paletteFor(highlight = name).role("selectedBorder")
            val fill = Drawables.roundedRect(swatchDiameter / 2f, color, disposables)
            val ring = Drawables.roundedBorder(swatchDiameter / 2f, color, Theme.textPrimary, 6f, disposables)
            Button.ButtonStyle(fill, fill, ring)
        }

    /**
     * The map is built from every ThemeName entry, so getValue cannot miss for a ThemeName value.
     */
    fun themeSwatchStyle(name: ThemeName): Button.ButtonStyle = swatchStylesByTheme.getValue(name)

    /**
     * Built from every HighlightName entry, so the lookup always finds a style.
     */
    fun highlightSwatchStyle(name: HighlightName): Button.ButtonStyle = swatchStylesByHighlight.getValue(name)

    // Avatar artwork by id; the checked swatch layers the selection ring over the art.
    private val avatarImagesById: Map<String, Drawable> = AVATAR_IDS.associateWith { id -> loadImage("avatars/$id.png") }

    // Selection ring in the text color.
    private val avatarSelectionRing =
        Drawables
            .roundedRing(swatchDiameter * AVATAR_CORNER_FRACTION, 6f, disposables)
            .tint(Theme.textPrimary)

    private val avatarSwatchStylesById: Map<String, Button.ButtonStyle> =
        AVATAR_IDS.associateWith { id ->
            val art = avatarImagesById.getValue(id)
            // The checked state draws the selection ring over the same art used when up and down.
            Button.ButtonStyle(art, art, Drawables.layered(art, avatarSelectionRing))
        }

    /**
     * Unlike avatarImage, an unknown id throws NoSuchElementException here.
     */
    fun avatarSwatchStyle(id: String): Button.ButtonStyle = avatarSwatchStylesById.getValue(id)

    /**
     * Unknown ids fall back to the first avatar. This throws only if AVATAR_IDS is empty.
     */
    fun avatarImage(id: String): Drawable = avatarImagesById[id] ?: avatarImagesById.getValue(AVATAR_IDS.first())

    private val flagImagesByLanguage: Map<Language, Drawable> =
        Language.entries.associateWith { language -> FlagArt.build(language, disposables) }

    fun flagImage(language: Language): Drawable = flagImagesByLanguage.getValue(language)

    private val textFieldBg = Drawables.roundedBorder(Theme.RADIUS_SM, Theme.surface, Theme.surfaceLine, 2f, disposables)
    private val textFieldFocusedBg = Drawables.roundedBorder(Theme.RADIUS_SM, Theme.surface, Theme.primary, 2f, disposables)
    private val textFieldCursor: Drawable =
        TextureRegionDrawable(whitePixel).tint(Theme.primary).apply { minWidth = 3f }
    private val textFieldSelection: Drawable =
        TextureRegionDrawable(whitePixel).tint(Color(Theme.primary.r, Theme.primary.g, Theme.primary.b, 0.35f))

    val textFieldStyle: TextField.TextFieldStyle =
        TextField.TextFieldStyle(fontFieldInput, Theme.textPrimary, textFieldCursor, textFieldSelection, textFieldBg).apply {
            messageFontColor = Theme.textMuted
            focusedBackground = textFieldFocusedBg
            focusedFontColor = Theme.textPrimary
        }

    // Image-text button style built from a text button style; when the base has a checked state and
    // a checked font color, the checked image is the icon retinted to that color.
    fun iconButtonStyle(
        base: TextButton.TextButtonStyle,
        icon: Drawable,
    ): ImageTextButton.ImageTextButtonStyle =
        ImageTextButton.ImageTextButtonStyle(base).apply {
            imageUp = icon
            val onChecked = base.checked
            val contrast = base.checkedFontColor
            // Only styles with both a checked plate and a checkedFontColor get a retinted icon.
            // toggleButton and the pad styles qualify. primaryButton has a checked plate but no
            // checkedFontColor, so its icon stays untinted when checked.
            if (onChecked != null && contrast != null) {
                // A null result, for a nine-patch for example, leaves imageChecked unset.
                retint(icon, contrast)?.let { tinted ->
                    imageChecked = tinted
                    imageCheckedOver = tinted
                }
            }
        }

    // A tinted copy of the icon, or null for other drawable types.
    private fun retint(
        icon: Drawable,
        color: Color,
    ): Drawable? =
        when (icon) {
            is SpriteDrawable -> icon.tint(color)
            is TextureRegionDrawable -> icon.tint(color)
            else -> null
        }

    // Load an icon for the density bucket as an owned texture with linear filtering, tinted with the
    // theme icon color.
    private fun loadIcon(name: String): Drawable {
        // For example, with the xhdpi bucket the name "back" loads icons/xhdpi/icon_back.png. A
        // missing file throws during construction.
        val texture = Texture(Gdx.files.internal("icons/$iconDensityDir/icon_$name.png"))
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // Registered before wrapping, so dispose() frees the texture that all tinted copies of
        // this drawable share.
        disposables.add(texture)
        return TextureRegionDrawable(TextureRegion(texture)).tint(Theme.icon)
    }

    // A raw-texture image drawable at its source resolution, for the caller to size. Bilinear keeps
    // the downscale smooth; the texture is owned here via disposables.
    private fun loadImage(path: String): Drawable {
        val texture = Texture(Gdx.files.internal(path))
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        disposables.add(texture)
        return TextureRegionDrawable(TextureRegion(texture))
    }

    override fun dispose() {
        // Resources are freed in the order they were created.
        disposables.forEach { it.dispose() }
        // Clearing the list means a second dispose() call disposes nothing twice.
        disposables.clear()
    }

    companion object {
        // Android density bucket for the icon assets, switching at the midpoints between buckets.
        fun iconDensityDirFor(density: Float): String =
            when {
                // Each bucket starts at the midpoint below its nominal density. For example, 2.75
                // maps to xxhdpi, 2.4 to xhdpi and 1.2 to mdpi.
                density >= 3.5f -> "xxxhdpi" // 4.0
                density >= 2.5f -> "xxhdpi" // 3.0
                density >= 1.75f -> "xhdpi" // 2.0
                density >= 1.25f -> "hdpi" // 1.5
                else -> "mdpi" // 1.0
            }
    }
}

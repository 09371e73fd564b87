/*
 * Builds the scene2d widgets of a settings screen: titled panels, label-and-control groups, swatch
 * rows, language cards, a percent slider and a radio list. Each function returns a new Table or
 * HorizontalGroup. The caller passes in the current selection and a callback, and the builders
 * keep no state of their own. The selection is read once, at build time. Taps and slider moves
 * reach the caller only through the callbacks, and nothing here updates other widgets when a
 * callback fires.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.i18n.Language
import kotlin.math.roundToInt

/**
 * Reusable settings building blocks: [section] panels, [optionGroup] rows, swatch rows,
 * language cards, percent sliders and radio lists.
 */
object SettingsComponents {
    /**
     * Avatar swatches use this larger square cell instead of the SWATCH_DIAMETER default that
     * theme and highlight rows get.
     */
    private const val AVATAR_DIAMETER = 120f
    private const val LANGUAGE_CARD_HEIGHT = 108f
    private const val SWATCH_DIAMETER = 72f

    /** A panel: upper-cased [title] header, then [groups] separated by dividers. */
    fun section(assets: Assets, title: String, groups: List<Table>): Table = Table().apply {
        background = assets.panel
        pad(24f)
        add(Label(title.uppercase(), assets.sectionTitleLargeStyle)).left().padBottom(16f).row()
        // Dividers go only between groups, never before the first one. For example, three groups
        // lay out as g1, divider, g2, divider, g3 under the title.
        groups.forEachIndexed { index, group ->
            if (index > 0) add(divider(assets)).growX().height(2f).padTop(16f).padBottom(16f).row()
            add(group).growX().row()
        }
    }

    /** Label (with optional [caption]) and the [control] beneath it. */
    fun optionGroup(assets: Assets, label: String, control: Actor, caption: String? = null): Table =
        Table().apply {
            // A wrapping Label needs a width from its cell to wrap at; growX gives it the table's
            // full width.
            add(Label(label, assets.bodyLargeStrongStyle).apply { setWrap(true) }).left().growX().row()
            if (caption != null) {
                add(Label(caption, assets.bodyLargeStyle).apply { setWrap(true) }).left().growX().padTop(8f).row()
            }
            add(control).left().growX().padTop(16f).row()
        }

    /**
     * An empty Table whose tinted one-pixel background fills whatever size the caller's cell gives
     * it: 2 high in sections, 1 high in radio lists.
     */
    fun divider(assets: Assets): Actor =
        Table().apply { background = TextureRegionDrawable(assets.whitePixel).tint(Theme.surfaceLine) }

    /**
     * Theme and highlight rows show every enum entry in declaration order; the avatar row uses
     * AVATAR_IDS with larger cells.
     */
    fun themeSwatchRow(assets: Assets, selected: ThemeName, onSelect: (ThemeName) -> Unit): HorizontalGroup =
        swatchRow(ThemeName.entries, selected, { assets.themeSwatchStyle(it) }, onSelect)

    fun highlightSwatchRow(assets: Assets, selected: HighlightName, onSelect: (HighlightName) -> Unit): HorizontalGroup =
        swatchRow(HighlightName.entries, selected, { assets.highlightSwatchStyle(it) }, onSelect)

    fun avatarSwatchRow(assets: Assets, selected: String, onSelect: (String) -> Unit): HorizontalGroup =
        swatchRow(AVATAR_IDS, selected, { assets.avatarSwatchStyle(it) }, onSelect, AVATAR_DIAMETER, AVATAR_DIAMETER)

    /** One row of equally wide language cards, with a small gap between neighbours. */
    fun languageSwatchRow(assets: Assets, selected: Language, onSelect: (Language) -> Unit): Table = Table().apply {
        // uniform() makes all cards equally wide. Inner edges get 4 padding each and the outer
        // edges get 0, so neighbouring cards sit 8 apart.
        Language.entries.forEachIndexed { index, language ->
            val card = LanguageCard(assets, language.displayName, assets.flagImage(language))
            card.setSelected(language == selected)
            card.onTapped = { onSelect(language) }
            add(card).growX().uniform().height(LANGUAGE_CARD_HEIGHT)
                .padLeft(if (index == 0) 0f else 4f)
                .padRight(if (index != Language.entries.lastIndex) 4f else 0f)
        }
    }

    /** A wrapping row of checkable swatch buttons; tapping one reports its option. */
    private fun <T : Any> swatchRow(
        options: Iterable<T>,
        selected: T,
        styleFor: (T) -> Button.ButtonStyle,
        onSelect: (T) -> Unit,
        width: Float = SWATCH_DIAMETER,
        height: Float = SWATCH_DIAMETER,
    ): HorizontalGroup = HorizontalGroup().apply {
        // When the swatches overrun the row width they wrap onto new lines, with 16 spacing both
        // along a line and between lines.
        wrap(true)
        align(Align.left)
        space(16f)
        wrapSpace(16f)
        options.forEach { option ->
            val swatch = Button(styleFor(option)).apply {
                // Only an option equal to selected starts checked; if none matches, no swatch is
                // checked.
                isChecked = option == selected
                onClick { onSelect(option) }
            }
            // The Container forces each swatch to width by height, whatever size the button's
            // style would prefer.
            addActor(Container(swatch).size(width, height))
        }
    }

    /** A 0–100% slider with a live percent readout. */
    fun percentSlider(
        assets: Assets,
        value: Float,
        enabled: Boolean = true,
        onChange: (value: Float, fromDrag: Boolean) -> Unit,
    ): Table = Table().apply {
        val readout = Label(percentText(value), assets.bodyLargeStrongStyle)
        val slider = Slider(0f, 1f, 0.05f, false, assets.sliderStyle).apply {
            // setValue runs before the listeners are attached, so building the slider never calls
            // onChange.
            setValue(value)
            setDisabled(!enabled)
        }
        slider.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                readout.setText(percentText(slider.value))
                // fromDrag is true while the knob is held, so the caller can tell intermediate
                // drag values from settled ones.
                onChange(slider.value, slider.isDragging)
            }
        })
        // Reports the value once more on release, as a non-drag change.
        slider.addListener(object : InputListener() {
            // Returning true claims the touch, which is what lets this listener receive the
            // matching touchUp.
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean = true

            override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                // Fires on every release, even when the value did not change, and stays silent
                // while the slider is disabled.
                if (!slider.isDisabled) onChange(slider.value, false)
            }
        })
        add(slider).growX().padRight(16f)
        add(readout).width(110f).right()
        // A disabled slider dims the whole row, readout included, to 45% alpha.
        if (!enabled) color.a = 0.45f
    }

    /**
     * Rounds to a whole percent, e.g. 0.349 -> 34.9 -> "35%".
     */
    private fun percentText(value: Float): String = "${(value * 100f).roundToInt()}%"

    /**
     * A vertical radio list: rings, with a filled dot on the selected option; tapping an
     * option reports its index.
     */
    fun radioList(
        assets: Assets,
        labels: List<String>,
        selectedIndex: Int,
        onSelect: (index: Int) -> Unit,
    ): Table = Table().apply {
        labels.forEachIndexed { index, label ->
            if (index > 0) add(divider(assets)).growX().height(1f).padTop(8f).padBottom(8f).row()
            val selected = index == selectedIndex
            val ring = Stack().apply {
                add(Image(if (selected) assets.radioRingOn else assets.radioRingOff))
                if (selected) {
                    // The dot sits inside a Table so it keeps its own size, centred, instead of
                    // being stretched to fill the Stack.
                    add(Table().apply { add(Image(assets.radioDot)).size(assets.radioDiameter * 0.44f) })
                }
            }
            val option = Table().apply {
                // A Table defaults to letting only its children take touches; enabling it makes
                // gaps in the row tappable too.
                touchable = Touchable.enabled
                add(ring).size(assets.radioDiameter).padRight(16f)
                add(Label(label, assets.bodyLargeStrongStyle).apply { setWrap(true) }).left().growX()
                // Reports the position in labels. A selectedIndex outside the list leaves every
                // ring empty.
                onClick { onSelect(index) }
            }
            add(option).growX().left().row()
        }
    }
}

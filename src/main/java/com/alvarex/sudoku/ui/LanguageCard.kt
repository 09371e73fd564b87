/*
 * Builds a tappable card with a flag image above a wrapping, centred language name. Clicks are
 * forwarded to onTapped, and setSelected swaps the background and fades the whole card so the
 * chosen one stands out.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align

/**
 * Selectable card showing a flag and a language name. Mirrors
 * [com.alvarex.sudoku.ui.ModeCard]: the selected background when selected, dimmed otherwise.
 */
class LanguageCard(assets: Assets, label: String, flag: Drawable) : Table() {

    private val cardUp = assets.modeCard
    private val cardSelected = assets.modeCardSelected

    var onTapped: (() -> Unit)? = null

    init {
        background = cardUp
        touchable = Touchable.enabled
        pad(8f, 4f, 8f, 4f)
        add(Image(flag)).size(FLAG_W, FLAG_H).padBottom(4f).row()
        add(Label(label, assets.bodyStyle).apply {
            setWrap(true)
            setAlignment(Align.center)
        }).growX()
        onClick { onTapped?.invoke() }
    }

    fun setSelected(selected: Boolean) {
        // Lowering color.a fades the card and its children together, because a scene2d group
        // passes its own alpha down when drawing; unselected cards draw at 0.55.
        background = if (selected) cardSelected else cardUp
        color.a = if (selected) 1f else UNSELECTED_ALPHA
    }

    companion object {
        private const val UNSELECTED_ALPHA = 0.55f
        const val FLAG_W = 64f
        /**
         * The flag keeps a 3:2 ratio, so a width of 64 gives a height of about 42.7.
         */
        val FLAG_H = FLAG_W * 2f / 3f
    }
}

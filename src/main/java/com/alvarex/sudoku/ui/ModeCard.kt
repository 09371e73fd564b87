/*
 * Builds a tappable mode card with a figure glyph above a label, selected the same way as
 * LanguageCard. The glyph is assembled in a 96x60 Group from positioned, tinted Image pieces, and
 * the icon value decides the figures, their places and any bars.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Drawable

/**
 * Selectable card showing an abstract "player count" glyph above a label. The glyphs are
 * built from tinted Image children (body, head, bars) in a 96x60 Group.
 */
class ModeCard(private val assets: Assets, label: String, icon: ModeIcon) : Table() {

    private val cardUp = assets.modeCard
    private val cardSelected = assets.modeCardSelected

    var onTapped: (() -> Unit)? = null

    init {
        background = cardUp
        touchable = Touchable.enabled
        pad(16f, 8f, 16f, 8f)
        add(glyph(icon)).size(ICON_W, ICON_H).padBottom(8f).row()
        add(Label(label, assets.bodyLargeStrongStyle))
        onClick { onTapped?.invoke() }
    }

    fun setSelected(selected: Boolean) {
        background = if (selected) cardSelected else cardUp
        color.a = if (selected) 1f else UNSELECTED_ALPHA
    }

    private fun glyph(icon: ModeIcon): Group {
        val group = Group()
        group.setSize(ICON_W, ICON_H)

        val fg = Theme.primary
        val dim = Theme.textMuted

        when (icon) {
            // SOLO draws one figure at x 28, so its 40-wide body spans 28..68 and sits centred in
            // the 96-wide glyph.
            ModeIcon.SOLO -> figure(group, 28f, fg)
            ModeIcon.COOP -> {
                // COOP draws two figures, with bodies covering 6..46 and 50..90 and a 4-unit gap
                // between them.
                figure(group, 6f, fg)
                figure(group, 50f, fg)
            }
            ModeIcon.COMPETE -> {
                // COMPETE puts a full-height bar at 46..50 between a primary figure (2..42) and a
                // muted one (54..94).
                figure(group, 2f, fg)
                group.addActor(piece(assets.glyphBar, 46f, 0f, 4f, ICON_H, dim))
                figure(group, 54f, dim)
            }
            ModeIcon.JOIN -> {
                figure(group, 8f, dim)
                // JOIN crosses a horizontal bar spanning 56..92 and 26..34 with a vertical one
                // spanning 70..78 and 12..48, giving a plus centred at (74, 30).
                group.addActor(piece(assets.glyphBar, 56f, 26f, 36f, 8f, fg))
                group.addActor(piece(assets.glyphBar, 70f, 12f, 8f, 36f, fg))
            }
        }
        return group
    }

    /** A body with a head above it, separated by NECK. */
    private fun figure(group: Group, x: Float, tint: Color) {
        group.addActor(piece(assets.glyphBody, x, 0f, BODY_W, BODY_H, tint))
        // The head is 26 across and starts 7 in, so it is centred over the 40-wide body (7 + 13 =
        // 20).
        group.addActor(piece(assets.glyphHead, x + 7f, BODY_H + NECK, HEAD_D, HEAD_D, tint))
    }

    private fun piece(drawable: Drawable, x: Float, y: Float, w: Float, h: Float, tint: Color): Image =
        Image(drawable).apply {
            setBounds(x, y, w, h)
            color.set(tint)
        }

    companion object {
        private const val UNSELECTED_ALPHA = 0.50f
        const val ICON_W = 96f
        const val ICON_H = 60f
        private const val BODY_W = 40f
        private const val BODY_H = 30f
        private const val NECK = 4f
        const val HEAD_D = ICON_H - BODY_H - NECK  // fills the remaining vertical band exactly
    }
}

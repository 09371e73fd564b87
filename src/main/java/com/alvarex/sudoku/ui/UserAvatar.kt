package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Scaling

/**
 * The user's profile avatar: a portrait picked by id.
 */
class UserAvatar(private val assets: Assets) : Table() {
    /**
     * Starting with the first id's portrait means a drawable is shown even before setAvatar is
     * called.
     */
    private val portrait = Image(assets.avatarImage(AVATAR_IDS.first()), Scaling.fit)

    init {
        add(portrait).grow()
    }

    /** Switches the shown portrait to the one for [avatarId]. */
    fun setAvatar(avatarId: String) {
        portrait.drawable = assets.avatarImage(avatarId)
    }
}

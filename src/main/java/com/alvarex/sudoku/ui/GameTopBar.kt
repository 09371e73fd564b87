package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.auth.UserProfile
import com.alvarex.sudoku.i18n.tr

/**
 * The top row of the game HUD: back on the left, a centered timer over the mistake pips, and the
 * cup counter, avatar, pause and settings buttons on the right. Below it, a context row holds the
 * puzzle-difficulty pill, the room-code badge and the share badge (the badges hidden until a room
 * code is set). The outer columns are uniform so the timer stays centered.
 */
class GameTopBar(private val assets: Assets, maxMistakes: Int) : Table() {

    private val pauseButton = assets.iconButton(assets.iconPause, PAUSE_ICON_SIZE)
    private val settingsButton = assets.iconButton(assets.iconSettings, PAUSE_ICON_SIZE)

    private val timerLabel = Label("00:00", assets.timerStyle).apply { setAlignment(Align.center) }
    private val pips = MistakePips(assets, maxMistakes)

    private val difficultyLabel = Label("", assets.bodyStrongStyle)
    private val difficultyDot = Image(assets.dotFilled)
    private val difficultyPill = Table().apply {
        background = assets.badge
        pad(4f, 16f, 4f, 16f)
        add(difficultyDot).size(18f).padRight(8f)
        add(difficultyLabel)
    }

    private val roomCodeLabel = Label("", assets.bodyStrongStyle)
    private val roomCodeBadge = Table().apply {
        background = assets.badge
        pad(4f, 16f, 4f, 16f)
        add(roomCodeLabel)
        touchable = Touchable.enabled
        isVisible = false
    }
    private val shareLabel = Label("", assets.bodyStrongStyle)
    private val shareBadge = Table().apply {
        background = assets.badge
        pad(4f, 16f, 4f, 16f)
        add(shareLabel)
        touchable = Touchable.enabled
        isVisible = false
    }
    private var roomCode = ""

    var onBack: (() -> Unit)? = null
    var onPause: (() -> Unit)? = null
    var onSettings: (() -> Unit)? = null

    /** Called with the room code when the share badge is tapped; return true to skip the default
     *  copy to the clipboard. */
    var onShareRoomCode: ((String) -> Boolean)? = null

    // cell handles to add/remove the pause button from the top row; visibility alone only hides
    // an actor, it doesn't release the layout cell it would otherwise keep occupying
    private var pauseButtonCell: Cell<*>? = null
    private val cupCounter = CupCounter(assets)
    private val userAvatar = UserAvatar(assets)
    private var settingsButtonCell: Cell<*>? = null

    init {
        val backButton = backButton(assets)

        val iconButtons = Table()
        iconButtons.add(backButton).size(NAV_BUTTON_SIZE)

        val center = Table()
        // The minimum width is that of "88:88" in the timer font, so the center column keeps a
        // fixed width as the digits change.
        center.add(timerLabel).minWidth(Label("88:88", assets.timerStyle).prefWidth).row()
        center.add(pips).padTop(4f)

        val iconRight = Table()
        iconRight.add(cupCounter).padRight(8f)
        iconRight.add(userAvatar).size(AVATAR_SIZE)
        pauseButtonCell = iconRight.add(pauseButton).size(PAUSE_BUTTON_SIZE).padLeft(8f)
        settingsButtonCell = iconRight.add(settingsButton).size(PAUSE_BUTTON_SIZE).padLeft(8f)

        val top = Table()
        // uniformX on both outer columns gives them equal width, so the expanding center column,
        // and the timer in it, stays centered however much the right side holds.
        top.add(iconButtons).left().uniformX()
        top.add(center).expandX().center()
        top.add(iconRight).right().uniformX()
        add(top).growX()
        row()

        val contextRow = Table()
        contextRow.add(difficultyPill).left().minHeight(CONTEXT_ROW_HEIGHT)
        contextRow.add(roomCodeBadge).left().padLeft(8f)
        contextRow.add(shareBadge).left().padLeft(8f)
        contextRow.add().expandX()
        add(contextRow).growX().padTop(8f)

        backButton.onClick { onBack?.invoke() }
        pauseButton.onClick { onPause?.invoke() }
        settingsButton.onClick { onSettings?.invoke() }
        roomCodeBadge.onClick { copyRoomCode() }
        shareLabel.setText(tr("game.shareRoom"))
        shareBadge.onClick { shareRoomCode() }

        // Starts with no avatar or cups until a profile is set, no difficulty pill, and the
        // settings cell collapsed.
        setUser(null)
        setDifficulty("", -1)
        setSettingsVisible(false)
    }

    /**
     * Center of the cup counter in stage coordinates.
     */
    fun cupCounterCenterOnStage(): Vector2 = cupCounter.localToStageCoordinates(
        Vector2(cupCounter.width / 2f, cupCounter.height / 2f),
    )

    fun setTimerText(text: String) {
        timerLabel.setText(text)
    }

    fun setMistakes(count: Int) {
        pips.setMistakes(count)
    }

    fun setMistakesVisible(visible: Boolean) {
        pips.isVisible = visible
    }

    /** Switches the timer to its paused style, or back to the normal one. */
    fun setPaused(paused: Boolean) {
        timerLabel.style = if (paused) assets.timerPausedStyle else assets.timerStyle
    }

    /** Shows the pill with this puzzle's difficulty label and color, or hides it when blank. */
    fun setDifficulty(label: String, tierIndex: Int) {
        difficultyLabel.setText(label)
        // The pill hides on a blank label. The dot hides on its own for a negative tier, and its
        // color is only set for tiers of 0 or more, so a hidden dot keeps its last color.
        difficultyPill.isVisible = label.isNotBlank()
        difficultyDot.isVisible = tierIndex >= 0
        if (tierIndex >= 0) difficultyDot.color = Theme.difficultyColor(tierIndex)
    }

    fun setRoomCode(code: String?) {
        roomCode = code.orEmpty()
        // Cancels a pending restore from copyRoomCode, so it cannot rewrite the label after the
        // code has changed or been cleared.
        roomCodeBadge.clearActions()
        roomCodeBadge.isVisible = roomCode.isNotBlank()
        shareBadge.isVisible = roomCode.isNotBlank()
        roomCodeLabel.setText(
            if (roomCode.isNotBlank()) tr("game.roomCode", roomCode) else "",
        )
    }

    private fun shareRoomCode() {
        if (roomCode.isBlank()) return
        // A missing callback gives null, which is not true, so without a handler the share badge
        // falls back to copying the code.
        if (onShareRoomCode?.invoke(roomCode) == true) {
            return
        }
        copyRoomCode()
    }

    private fun copyRoomCode() {
        if (roomCode.isBlank()) return
        Gdx.app.clipboard.contents = roomCode
        roomCodeLabel.setText(tr("game.roomCodeCopied"))
        // Repeated taps restart the 1.6 s countdown instead of letting an earlier one restore the
        // label early.
        roomCodeBadge.clearActions()
        // The restore reads roomCode when it fires, so it shows whichever code is current at that
        // moment.
        roomCodeBadge.addAction(
            Actions.sequence(
                Actions.delay(COPIED_SECONDS),
                Actions.run { roomCodeLabel.setText(tr("game.roomCode", roomCode)) },
            ),
        )
    }

    /** Hides the pause button and gives its layout cell back, so no gap is left in the top row
     *  where it would have been. */
    fun setPauseVisible(visible: Boolean) {
        pauseButton.isVisible = visible
        pauseButtonCell?.size(if (visible) PAUSE_BUTTON_SIZE else 0f)
        // padLeft returns the cell, so the let block runs only when the cell exists. Invalidating
        // the owning table's hierarchy makes the top row lay out again with the new size.
        pauseButtonCell?.padLeft(if (visible) 8f else 0f)?.let { it.table.invalidateHierarchy() }
    }

    /** Hides the settings button and gives its layout cell back, mirroring [setPauseVisible]. */
    fun setSettingsVisible(visible: Boolean) {
        settingsButton.isVisible = visible
        settingsButtonCell?.size(if (visible) PAUSE_BUTTON_SIZE else 0f)
        settingsButtonCell?.padLeft(if (visible) 8f else 0f)?.let { it.table.invalidateHierarchy() }
    }

    fun setUser(profile: UserProfile?) {
        // Avatar and cups are only updated when there is a profile. With null they are hidden but
        // keep their last values until the next profile arrives.
        val signedIn = profile != null
        userAvatar.isVisible = signedIn
        cupCounter.isVisible = signedIn
        if (profile != null) {
            userAvatar.setAvatar(profile.avatarId)
            cupCounter.setCups(profile.cups)
        }
    }

    fun setCups(count: Int) {
        cupCounter.setCups(count)
    }

    companion object {
        private const val CONTEXT_ROW_HEIGHT = 44f
        private const val COPIED_SECONDS = 1.6f
        private const val NAV_BUTTON_SIZE = 84f
        private const val PAUSE_BUTTON_SIZE = 84f
        private const val PAUSE_ICON_SIZE = 42f
        private const val AVATAR_SIZE = 56f
    }
}

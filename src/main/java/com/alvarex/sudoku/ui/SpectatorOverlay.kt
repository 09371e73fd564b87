/*
 * Shows a full-screen, watch-only mirror of one room member's game over a dimmed background.
 * show() records whose game is watched, resets the board, pad glyph and mistake pips, then calls
 * update(); update() copies name, progress, mistakes and board from a member only when that member
 * is the watched one. Each frame, act() calls refreshStatus(), which uses shownSeconds to rewrite
 * the status label only when its text would change. hide() clears the watched id and member, so
 * later updates and status refreshes do nothing until show() runs again.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.TimeUtils
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.i18n.tr

/**
 * Full-screen watch-only view of one room member: their board, progress, avatar, mistakes and the
 * time since their last move.
 */
class SpectatorOverlay(private val assets: Assets, maxMistakes: Int) : Table() {
    /**
     * Called by the close button and by taps on the dim outside the panel; hide() does not call
     * it.
     */
    var onClose: () -> Unit = {}

    /**
     * Only show() sets this and only hide() clears it; update() compares incoming members against
     * it.
     */
    var watchedUserId: String? = null
        private set

    private val board = SpectatorBoard(assets)
    private val avatar = UserAvatar(assets)
    private val nameLabel = Label("", assets.headingStyle)
    private val progressLabel = Label("", assets.headingStyle)
    private val statusLabel = Label("", assets.bodyStyle)
    private val pips = MistakePips(assets, maxMistakes)
    private val padGlyph = PadGlyph(assets)

    private var member: RoomMember? = null
    private var lastMoveAt: Long? = null
    /**
     * Remembers what the status label last showed: -1 forces a rewrite, -2 marks an out or away
     * message, -3 marks the no-moves message, and zero or more is the elapsed seconds shown.
     */
    private var shownSeconds = -1L

    init {
        setFillParent(true)
        // Taps on the dimmed area must land on this table itself so the click listener below can
        // see them.
        touchable = Touchable.enabled
        background = TextureRegionDrawable(assets.whitePixel).tint(Theme.scrim)
        isVisible = false

        // Header: avatar, name + status, a read-only pad glyph, progress + mistakes, close.
        val who = Table()
        who.add(avatar).size(AVATAR_SIZE).padRight(16f)
        val names = Table()
        names.add(nameLabel).left().ellipsize().row()
        names.add(statusLabel).left().ellipsize()
        who.add(names).left().growX()
        who.add(padGlyph).size(PAD_GLYPH_SIZE).padLeft(16f)
        val stats = Table()
        stats.add(progressLabel).right().row()
        stats.add(pips).right().padTop(4f)
        who.add(stats).right().padLeft(16f)

        val close = assets.closeButton()
        close.onClick { onClose() }
        who.add(close).size(CLOSE_SIZE).padLeft(16f)

        val panel = Table()
        panel.background = assets.panel
        panel.pad(24f)
        // Makes taps on the panel's padding and background target the panel instead of the
        // overlay, so they do not close it.
        panel.touchable = Touchable.enabled
        panel.add(who).growX().padBottom(24f).row()
        panel.add(board).size(BOARD_SIZE).pad(8f).row()
        val note = Label(tr("spectate.hiddenNote"), assets.bodyStyle)
        note.setColor(Theme.textMuted)
        note.setWrap(true)
        panel.add(note).width(BOARD_SIZE).padTop(24f)
        add(panel).center()

        // Tapping the dim outside the panel closes; a tap inside the panel does not.
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // The target is the overlay only when no child was hit, that is, when the tap fell
                // on the scrim.
                if (event.target == this@SpectatorOverlay) onClose()
            }
        })
    }

    /**
     * Tracks the watched id, not visibility.
     */
    val isOpen: Boolean get() = watchedUserId != null

    /**
     * Opens the overlay for [member], hatching wrong fills in [accent]. The mistake pips are shown
     * only when [showMistakes] is set.
     */
    fun show(
        member: RoomMember,
        accent: Color,
        givens: IntArray,
        fills: Array<SpectatorBoard.Fill>,
        lastMoveAt: Long?,
        showMistakes: Boolean,
    ) {
        // Must be set before update(), which ignores any member whose id differs.
        watchedUserId = member.userId
        board.hatchColor = accent
        board.reset()
        padGlyph.accent = accent
        padGlyph.reset()
        avatar.setAvatar(member.avatarId)
        // When hidden, the pips still receive counts through reset() and setMistakes().
        pips.isVisible = showMistakes
        pips.reset(member.mistakes)
        update(member, fills, givens, lastMoveAt)
        isVisible = true
    }

    /** Refreshes header, board, mistakes and status; ignored for anyone but the watched member. */
    fun update(member: RoomMember, fills: Array<SpectatorBoard.Fill>, givens: IntArray, lastMoveAt: Long?) {
        if (member.userId != watchedUserId) return
        this.member = member
        this.lastMoveAt = lastMoveAt
        nameLabel.setText(member.displayName)
        progressLabel.setText("${member.progress}%")
        pips.setMistakes(member.mistakes)
        board.setBoard(givens, fills)
        // Forces refreshStatus() to rewrite the label even if the seconds count has not changed,
        // for example when a member's connection state flips.
        shownSeconds = -1L
        refreshStatus()
    }

    /** Mirrors the watched member's cursor. */
    fun setCursor(row: Int, col: Int) = board.setCursor(row, col)

    /** Plays a move animation on the mirrored board. */
    fun animate(row: Int, col: Int, event: SpectatorBoard.Event) {
        board.animate(row, col, event)
    }

    /** Pulses the pad glyph; [armed] keeps it partly lit afterwards. */
    fun padPressed(armed: Boolean) = padGlyph.press(armed)

    /** Closes the overlay and forgets the watched member. */
    fun hide() {
        watchedUserId = null
        // With member null, refreshStatus() returns at once.
        member = null
        isVisible = false
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Keeps the elapsed-time text current every frame without a timer.
        if (isVisible) refreshStatus()
    }

    private fun refreshStatus() {
        val m = member ?: return
        when {
            m.eliminated -> if (shownSeconds != -2L) {
                shownSeconds = -2L
                statusLabel.setText(tr("presence.out"))
                statusLabel.setColor(Theme.formError)
            }
            !m.connected -> if (shownSeconds != -2L) {
                shownSeconds = -2L
                statusLabel.setText(tr("presence.away"))
                statusLabel.setColor(Theme.textMuted)
            }
            else -> {
                // Set on every pass because an earlier eliminated state may have left the label in
                // the error color.
                statusLabel.setColor(Theme.textMuted)
                val at = lastMoveAt
                if (at == null) {
                    if (shownSeconds != -3L) {
                        shownSeconds = -3L
                        statusLabel.setText(tr("spectate.noMoves"))
                    }
                } else {
                    // A future timestamp is clamped to 0 s; 125 000 ms ago gives 125 s, which is
                    // 60 or more, so the minutes text shows 125 / 60 = 2.
                    val seconds = ((TimeUtils.millis() - at).coerceAtLeast(0)) / 1000
                    if (seconds != shownSeconds) {
                        shownSeconds = seconds
                        statusLabel.setText(
                            if (seconds < 60) tr("spectate.lastMoveSeconds", seconds)
                            else tr("spectate.lastMoveMinutes", seconds / 60))
                    }
                }
            }
        }
    }

    /**
     * Small 3x3 pad glyph that blends from muted towards [accent] while pulsing or armed; a press
     * briefly enlarges its squares.
     */
    private class PadGlyph(private val assets: Assets) : Actor() {
        var accent: Color = Color.WHITE
        private var pulse = 0f
        private var armed = false
        private val tmp = Color()

        /**
         * armed decides what remains after the pulse fades; the pulse always restarts at full.
         */
        fun press(armed: Boolean) {
            this.armed = armed
            pulse = 1f
        }

        fun reset() {
            pulse = 0f
            armed = false
        }

        override fun act(delta: Float) {
            super.act(delta)
            // A press at pulse 1 fades to 0 in PULSE_SECONDS, here 0.45 s.
            pulse = (pulse - delta / PULSE_SECONDS).coerceAtLeast(0f)
        }

        override fun draw(batch: Batch, parentAlpha: Float) {
            // Armed with the pulse spent gives activity 0.55, so the alpha is 0.45 + 0.55 × 0.55 ≈
            // 0.75 of parentAlpha.
            val activity = maxOf(pulse, if (armed) ARMED_LEVEL else 0f)
            tmp.set(Theme.textMuted).lerp(accent, activity)
            tmp.a = (IDLE_ALPHA + activity * (1f - IDLE_ALPHA)) * parentAlpha
            batch.color = tmp
            // pad is the gap between squares, and three cells plus two gaps fill the width: at
            // width 40, pad is 4.8 and each cell is about 10.13.
            val pad = width * 0.12f
            val cell = (width - 2f * pad) / 3f
            // At full pulse a 10.13 cell grows by about 1.82; shifting by half of that keeps each
            // square centred.
            val grow = cell * 0.18f * pulse
            for (row in 0 until 3) for (col in 0 until 3) {
                batch.draw(assets.whitePixel, x + col * (cell + pad) - grow / 2f, y + row * (cell + pad) - grow / 2f,
                    cell + grow, cell + grow)
            }
            // Restores the shared batch color so later draws are not tinted.
            batch.color = Color.WHITE
        }

        private companion object {
            const val IDLE_ALPHA = 0.45f
            const val ARMED_LEVEL = 0.55f
            const val PULSE_SECONDS = 0.45f
        }
    }

    private companion object {
        const val AVATAR_SIZE = 64f
        const val PAD_GLYPH_SIZE = 40f
        const val CLOSE_SIZE = 76f
        const val BOARD_SIZE = 600f
    }
}

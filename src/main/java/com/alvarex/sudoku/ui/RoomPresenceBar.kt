package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.i18n.tr

/**
 * Member cards for a room: avatar, name, score or progress, mistake pips and
 * eliminated / away greying. In grid mode the cards lay out two per row; in
 * vertical (rail) mode they stack full width with cup totals.
 *
 * Rebuild via [setMembers].
 */
class RoomPresenceBar(
    private val assets: Assets,
    private val maxMistakes: Int,
    /** Rail layout: stacked full-width rows with cup totals and a "you" tag
     *  on the local player's name. */
    private val vertical: Boolean = false,
) : Table() {

    /** When true, other members' grid cards show an eye and report taps to
     *  [onMemberTapped]. */
    var watchable: Boolean = false
    /** Shows live progress (percentage and strip) instead of the score. */
    var showProgress: Boolean = false
    /** Shows mistake pips on other members' grid cards. */
    var showMistakes: Boolean = true
    var localUserId: String? = null
    var onMemberTapped: (String) -> Unit = {}

    private val chipsByUser = mutableMapOf<String, Table>()

    fun setMembers(members: List<RoomMember>) {
        // Drop the old cards and their lookup entries together, so pulse and chatAnchorOnStage
        // never reach a card that is no longer shown.
        clearChildren()
        chipsByUser.clear()
        if (vertical) {
            // Rail: one full-width row per member.
            for (member in members) {
                add(buildChip(member)).growX().padBottom(CARD_GAP).row()
            }
        } else {
            // Grid: two cards per row, centered; a lone card spans both columns.
            center()
            members.chunked(GRID_COLUMNS).forEach { row ->
                row.forEach { member ->
                    val cell = add(buildChip(member)).size(CARD_WIDTH, CARD_HEIGHT).fill().pad(CHIP_PAD)
                    // With an odd count the last row holds one card, which spans both columns so
                    // it sits centered; five members give rows of 2, 2 and 1.
                    if (row.size < GRID_COLUMNS) cell.colspan(GRID_COLUMNS)
                }
                // Close each pair, so the next chunk starts a new row.
                this.row()
            }
        }
    }

    /** Stage position of the member's chat-bubble anchor (70% up their
     *  card), or null if they have no card or the bar isn't shown. */
    fun chatAnchorOnStage(userId: String): Vector2? =
        chipsByUser[userId]?.takeIf { isVisible && it.stage != null }
            ?.let { it.localToStageCoordinates(Vector2(it.width / 2f, it.height * CHAT_ANCHOR_HEIGHT)) }

    /** A one-shot scale pop on one member's card. */
    fun pulse(userId: String) {
        val chip = chipsByUser[userId] ?: return
        // Table draws without transform by default, so the scale has no visible effect until
        // transform is on; the sequence's last step turns it off again.
        chip.setTransform(true)
        chip.setOrigin(Align.center)
        // Clear any running pulse and reset the scale, so rapid repeat pulses restart from rest
        // instead of stacking growth.
        chip.clearActions()
        chip.setScale(1f)
        chip.addAction(Actions.sequence(
            Actions.scaleTo(PULSE_SCALE, PULSE_SCALE, 0.12f, Interpolation.pow2Out),
            Actions.scaleTo(1f, 1f, 0.35f, Interpolation.swingOut),
            Actions.run { chip.setTransform(false) },
        ))
    }

    private fun buildChip(m: RoomMember): Table {
        // With no local user set, no card counts as the local player's.
        val isMe = m.userId == localUserId
        val avatar = UserAvatar(assets).apply { setAvatar(m.avatarId) }

        val info = Table().apply {
            // Rail names use the heading style.
            val nameStyle = if (vertical) assets.headingStyle else assets.bodyLargeStrongStyle
            if (vertical) {
                add(Label(nameFor(m, isMe), nameStyle)).left().also { it.ellipsize() }.row()
                if (!m.connected) add(awayLabel()).left().row()
            } else {
                val nameRow = Table()
                nameRow.add(Label(nameFor(m, isMe), nameStyle)).left().also { it.ellipsize() }
                nameRow.add(scoreCell(m)).right()
                add(nameRow).growX().row()
            }
            val mistakeContainer: Table
            if (!vertical) {
                mistakeContainer = Table()
                mistakeContainer.add(mistakeRow(m, isMe)).left().expandX()
                // The eye appears only on other members' cards, matching the tap handling below.
                if (watchable && !isMe) mistakeContainer.add(Image(assets.iconEye)).size(EYE_SIZE).right()
                add(mistakeContainer).growX().left()
                if (showProgress) {
                    row()
                    add(progressBar(m)).growX().left().padTop(4f)
                }
            }
        }

        val chip = Table().apply {
            left()
            // The local player's own card uses the highlighted row background.
            background = if (isMe) assets.standingsWinnerRow else assets.standingsRow
            if (vertical) pad(CARD_PAD_H) else pad(8f, 16f, 8f, 16f)
            add(avatar).size(if (vertical) LOBBY_AVATAR_SIZE else AVATAR_SIZE)
                .padRight(if (vertical) CARD_PAD_H else 8f)
            add(info).left().growX()
            if (vertical) {
                // Rail: cup totals in a right-hand column.
                add(cupsCell(m)).width(LOBBY_CUP_COLUMN_WIDTH).left().padLeft(CARD_PAD_H)
            }
            when {
                // Eliminated is checked first, so a member who is both out and away gets the
                // fainter eliminated alpha.
                m.eliminated -> color.a = ELIMINATED_ALPHA
                !m.connected -> color.a = IDLE_ALPHA
            }
            // Only grid cards of other members take taps; rail cards and the local card stay
            // untappable.
            if (!vertical && watchable && !isMe) {
                setTouchable(Touchable.enabled)
                onClick {
                    Audio.playClick()
                    onMemberTapped.invoke(m.userId)
                }
            }
        }
        // If a user id appears twice, the later card replaces the earlier one here.
        chipsByUser[m.userId] = chip
        return chip
    }

    private fun awayLabel(): Label = Label(tr("presence.away"), assets.bodyStyle).apply {
        setColor(Theme.textMuted)
    }

    /** The member's score — or, with progress shown, their live progress. */
    private fun scoreCell(m: RoomMember): Table = Table().apply {
        if (showProgress) {
            add(Label("${m.progress}%", assets.bodyLargeStrongStyle))
        } else {
            add(Label("${m.score}", assets.bodyLargeStrongStyle))
            add(Label(tr("presence.points"), assets.bodyLargeStyle)).padLeft(8f)
        }
    }

    /** The member's cup total, shown via [CupCounter]. */
    private fun cupsCell(m: RoomMember): CupCounter =
        CupCounter(assets, LOBBY_CUP_SIZE, assets.bodyLargeStrongStyle).apply {
            left()
            setCups(m.cups)
        }

    /** In the rail, the local player's name carries the "you" tag. */
    private fun nameFor(m: RoomMember, isMe: Boolean): String =
        if (vertical && isMe) tr("presence.you", m.displayName) else m.displayName

    private fun progressBar(m: RoomMember): Table = Table().apply {
        // Progress is clamped to 0–100 so the two segments always sum to BAR_WIDTH; 50 gives 48
        // filled and 48 empty, 150 gives 96 and 0.
        val fillW = BAR_WIDTH * m.progress.coerceIn(0, 100) / 100f
        val white = TextureRegionDrawable(assets.whitePixel)
        add(Image(white).apply { color = Color(Color.valueOf(avatarAccent(m.avatarId))) })
            .size(fillW, BAR_HEIGHT)
        add(Image(white).apply { color = Theme.textMuted.cpy().apply { a = 0.25f } })
            .size(BAR_WIDTH - fillW, BAR_HEIGHT)
    }

    private fun mistakeRow(m: RoomMember, isMe: Boolean): Table = Table().apply {
        when {
            // Out takes precedence over away.
            m.eliminated -> add(Label(tr("presence.out"), assets.bodyStyle).apply {
                setColor(Theme.formError)
            })
            !m.connected -> add(awayLabel())
            !isMe && showMistakes -> {
                val white = TextureRegionDrawable(assets.whitePixel)
                // One pip per allowed mistake; with 3 allowed and 1 made, one pip is filled and
                // two are dimmed. Counts above the limit fill every pip.
                repeat(maxMistakes) { i ->
                    val filled = i < m.mistakes
                    add(Image(white).apply {
                        color = if (filled) Theme.formError else Theme.textMuted
                        // Actor.setColor copies the colour, so lowering alpha here leaves the
                        // shared theme colour untouched.
                        if (!filled) color.a = 0.35f
                    }).size(PIP_SIZE).padRight(2f)
                }
            }
        }
    }

    private companion object {
        /** One member card's footprint in the grid. */
        const val CARD_WIDTH = 300f
        const val CARD_HEIGHT = 96f
        /** Gap between rail cards. */
        const val CARD_GAP = 16f
        /** Padding inside a rail card. */
        const val CARD_PAD_H = 16f
        /** Cards per grid row. */
        const val GRID_COLUMNS = 2
        /** Padding around each grid card. */
        const val CHIP_PAD = 8f
        /**
         * Chat bubbles anchor 70% of the way up a card.
         */
        const val CHAT_ANCHOR_HEIGHT = 0.7f
        /** The card's avatar — three quarters of the 96-tall card. */
        const val AVATAR_SIZE = 72f
        /** The rail's avatar size. */
        const val LOBBY_AVATAR_SIZE = 76f
        /** Cup size in the rail's member rows. */
        const val LOBBY_CUP_SIZE = 40f
        /** The rail's cup column width. */
        const val LOBBY_CUP_COLUMN_WIDTH = 116f
        /**
         * Alpha for a disconnected member's card.
         */
        const val IDLE_ALPHA = 0.6f
        /**
         * Alpha for an eliminated member's card, fainter than away.
         */
        const val ELIMINATED_ALPHA = 0.45f
        /** Progress strip size. */
        const val BAR_WIDTH = 96f
        const val BAR_HEIGHT = 7f
        const val PIP_SIZE = 14f
        const val EYE_SIZE = 30f
        /** How much a member card grows under a pulse. */
        const val PULSE_SCALE = 1.06f
    }
}

package com.alvarex.sudoku.screens.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.TimeUtils
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.collab.SpectatorMask
import com.alvarex.sudoku.ui.SpectatorBoard

/**
 * Spectator mode: a read-only mirror of a room member's board, driven by the masks, cursors and
 * member updates relayed from peers.
 */
class SpectateController(private val presenter: GamePresenter) {
    private val layout: GameLayout get() = presenter.layout
    private val game: SudokuGame get() = presenter.game

    init {
        // This reads presenter.layout during construction, so the layout must already exist.
        layout.spectator.onClose = { close() }
    }

    private var enabled = false

    /** The member currently being watched; its record is refreshed as updates arrive. */
    private var watched: RoomMember? = null
    private var showMistakes = true
    /**
     * The keys are user ids. Each mask has one char per cell, and fills reads '1' as solved, '2'
     * as wrong and anything else as empty.
     */
    private val masks = mutableMapOf<String, String>()
    private val cursors = mutableMapOf<String, Pair<Int, Int>>()
    private val lastMoves = mutableMapOf<String, Long>()
    private var watchedAccent: Color = Color.WHITE

    /** (Re)enter spectating with room rules and the members' latest masks. */
    fun enter(allowed: Boolean, peerBoards: Map<String, String>, showMistakes: Boolean) {
        enabled = allowed
        this.showMistakes = showMistakes
        masks.clear()
        masks.putAll(peerBoards)
        cursors.clear()
        lastMoves.clear()
        val target = watched
        if (!allowed) { close(); return }
        // Re-showing the member reuses the accent from the last open, because enter takes no
        // colour.
        if (target != null) reopen(target) // re-show the watched member under the new rules
    }

    fun exit() {
        enabled = false
        masks.clear()
        cursors.clear()
        lastMoves.clear()
        close()
    }

    fun open(member: RoomMember, accent: Color) {
        if (!enabled) return
        watched = member
        watchedAccent = accent
        reopen(member)
    }

    // ---- relays from peers ----

    /** A peer pushed board progress; the mask and the cell are each optional, and the cursor and
     *  the move animation only follow when a cell is present. */
    fun onProgress(cells: String?, cell: Pair<Int, Int>?, by: RoomMember) {
        if (!enabled) return
        // This is captured before the mask is overwritten, so event can compare each cell's old
        // and new char.
        val before = SpectatorMask.sanitize(masks[by.userId])
        if (cells != null) masks[by.userId] = cells
        lastMoves[by.userId] = TimeUtils.millis()
        if (cell != null) cursors[by.userId] = cell
        val target = watched ?: return
        if (target.userId != by.userId) return
        if (cell != null) {
            // Animate the change at the pushed cell and move the cursor there.
            val (row, col) = cell
            // Without new cells the stored mask is unchanged, so only a rise in the mistake count
            // produces an event.
            event(before, SpectatorMask.sanitize(cells ?: masks[by.userId]), row, col, target.mistakes, by.mistakes)
                ?.let { layout.spectator.animate(row, col, it) }
            layout.spectator.setCursor(row, col)
        }
        // The record is replaced only after event has read target.mistakes, which is the count
        // before this update.
        watched = by
        layout.spectator.update(by, fills(by.userId), givens(), lastMoves[by.userId])
    }

    /** A peer moved their selection. */
    fun onSelect(row: Int, col: Int, by: RoomMember) {
        if (!enabled) return
        cursors[by.userId] = row to col
        val target = watched ?: return
        if (target.userId != by.userId) return
        layout.spectator.setCursor(row, col)
    }

    /** A peer's pad press state; mirrored only for the watched member. */
    fun onPress(armed: Boolean, by: RoomMember) {
        if (!enabled) return
        val target = watched ?: return
        if (target.userId == by.userId) layout.spectator.padPressed(armed)
    }

    /** Refreshes the overlay when the watched member's record changes. */
    fun onMemberChanged(member: RoomMember) {
        // Unlike the relay handlers, this does not check enabled. It only needs a watched member.
        val target = watched ?: return
        if (target.userId != member.userId) return
        watched = member
        layout.spectator.update(member, fills(member.userId), givens(), lastMoves[member.userId])
    }

    /**
     * State is dropped even while spectating is disabled, so a rejoining peer starts with no stale
     * cursor or mask.
     */
    fun onPlayerLeft(userId: String) {
        masks.remove(userId)
        cursors.remove(userId)
        lastMoves.remove(userId)
        if (watched?.userId == userId) close()
    }

    /** The mirror closes when the room finishes. */
    fun onRoomFinished() = close()

    private fun close() {
        watched = null
        layout.spectator.hide()
    }

    private fun reopen(member: RoomMember) {
        layout.spectator.show(
            member,
            watchedAccent,
            givens(),
            fills(member.userId),
            lastMoves[member.userId],
            showMistakes,
        )
        val cursor = cursors[member.userId]
        if (cursor != null) layout.spectator.setCursor(cursor.first, cursor.second)
        else layout.spectator.setCursor(-1, -1)
    }

    /** What the latest cell change looks like on their board, chars straight off the masks. */
    private fun event(before: String, after: String, row: Int, col: Int, mistakesBefore: Int, mistakesAfter: Int): SpectatorBoard.Event? {
        // Cells are indexed row-major, so row 2, col 3 gives 2 * 9 + 3 = 21.
        val i = row * 9 + col
        val b = before[i]
        val a = after[i]
        return when {
            // A higher mistake count outranks any char change and reports WRONG.
            mistakesAfter > mistakesBefore -> SpectatorBoard.Event.WRONG
            a == SpectatorMask.SOLVED && b != SpectatorMask.SOLVED -> SpectatorBoard.Event.PLACED
            a == SpectatorMask.WRONG && b != SpectatorMask.WRONG -> SpectatorBoard.Event.WRONG
            // A cell going back to EMPTY from either SOLVED or WRONG counts as an erase.
            a == SpectatorMask.EMPTY && b != SpectatorMask.EMPTY -> SpectatorBoard.Event.ERASED
            else -> null // no visible change
        }
    }

    private fun givens(): IntArray {
        val grid = game.grid
        // Non-given cells are sent as 0, so the local player's own entries never appear on the
        // mirror. For example, i = 40 maps to row 4, col 4.
        return IntArray(81) { i -> if (grid.isGiven(i / 9, i % 9)) grid.valueAt(i / 9, i % 9) else 0 }
    }

    private fun fills(userId: String): Array<SpectatorBoard.Fill> =
        SpectatorMask.sanitize(masks[userId]).map {
            when (it) {
                SpectatorMask.SOLVED -> SpectatorBoard.Fill.SOLVED
                SpectatorMask.WRONG -> SpectatorBoard.Fill.WRONG
                else -> SpectatorBoard.Fill.EMPTY
            }
        }.toTypedArray()
}

package com.alvarex.sudoku.screens.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.alvarex.sudoku.collab.QuickChatThrottle
import com.alvarex.sudoku.collab.QuickMessagesClient
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.collab.RoomSocket
import com.alvarex.sudoku.i18n.Strings

/**
 * The quick-chat loop around a live room: the action-bar chat button (picker toggle +
 * cooldown), the message picker, the send side (throttled; the cooldown is only taken
 * while a room is live, so a call outside a live room does nothing), and receiving
 * chats (resolve the id via [QuickMessagesClient], show a speech bubble over the sender).
 *
 * Starting/leaving a real multiplayer room turns the feature on/off; local-only
 * sessions keep the chat button hidden.
 */
class QuickChatController(private val presenter: GamePresenter) {

    /** Held only while a real multiplayer room is live. */
    private var socket: RoomSocket? = null

    /** Anti-spam cooldown for the send button. */
    private val throttle = QuickChatThrottle(COOLDOWN_MS)

    private val layout: GameLayout get() = presenter.layout

    /** A live room's socket: show the chat button and make sure message rows are loaded. */
    fun enter(socket: RoomSocket) {
        // Only a different socket clears the cooldown; re-entering with the same socket keeps it
        // running, so re-entry can't be used to skip the wait.
        if (this.socket !== socket) throttle.reset()
        this.socket = socket
        layout.actionBar.setChatVisible(true)
        QuickMessagesClient.refresh()
    }

    /** Leave room mode: hide the chat button, the picker and any bubbles. */
    fun exit() {
        socket = null
        // Clearing here means the next room starts with the button ready.
        throttle.reset()
        layout.actionBar.setChatVisible(false)
        // Hidden at once, without a fade, since the whole feature is being switched off.
        layout.quickChatPicker.hide(animated = false)
        layout.chatBubbles.dismissAll()
    }

    /** A multiplayer game just ended: close the picker and any open speech bubbles
     *  so neither lingers over the results screen. */
    fun onRoomFinished() {
        layout.quickChatPicker.hide()
        layout.chatBubbles.dismissAll()
    }

    /** Action-bar chat tap: toggle the picker, or shake it off while cooling down. */
    fun togglePicker() {
        if (socket == null) return // local play: the button is hidden
        val picker = layout.quickChatPicker
        if (picker.isOpen) {
            picker.hide()
            return
        }
        // While cooling down the picker stays shut and the button nudges instead.
        if (!throttle.isReady) {
            layout.actionBar.nudgeChat()
            return
        }
        openPicker()
        // Messages may not be loaded yet — open anyway, fill when they land.
        if (QuickMessagesClient.messages.isEmpty()) {
            // The refresh may land after the player closed the picker, so the list is only
            // refilled if the picker is still open.
            QuickMessagesClient.refresh {
                if (picker.isOpen) openPicker()
            }
        }
    }

    /** Show the picker over the chat button, in the player's language, anchored in
     *  stage coordinates. */
    private fun openPicker() {
        val code = Strings.current.code
        layout.quickChatPicker.show(
            QuickMessagesClient.messages.map { m -> m.id to m.textIn(code) },
            buttonCenter = layout.actionBar.chatButtonCenterOnStage(),
            buttonTop = layout.actionBar.chatButtonTopOnStage(),
        )
    }

    /** A picker pick: throttled send; without a live room it costs no cooldown. */
    fun send(messageId: String) {
        // The room check comes before tryAcquire, so a send outside a live room never starts a
        // cooldown.
        val s = socket ?: return
        if (!throttle.tryAcquire()) return
        s.sendChat(messageId)
        // The bar takes seconds, so 2500 ms shows as 2.5.
        layout.actionBar.showChatCooldown(COOLDOWN_MS / 1000f)
    }

    /**
     * Someone sent a quick message: look up its body, bubble it over their live seat,
     * and pulse their presence pill. Unknown id → one lazy refresh, then render if it
     * resolved.
     */
    fun onChat(messageId: String, by: RoomMember, accent: Color) {
        if (socket == null) return
        val found = QuickMessagesClient.find(messageId)
        if (found != null) {
            showBubble(found.textIn(Strings.current.code), by, accent)
            return
        }
        // One refresh per unknown id; if the id is still missing afterwards, the chat is dropped
        // without a bubble.
        QuickMessagesClient.refresh {
            QuickMessagesClient.find(messageId)?.let { showBubble(it.textIn(Strings.current.code), by, accent) }
        }
    }

    /** Bubble [text] over [by]'s seat (fallback: board top) and pulse their presence pill. */
    private fun showBubble(text: String, by: RoomMember, accent: Color) {
        if (socket == null) return // the room ended while a lazy refresh was in flight
        // A sender with no seat in the presence bar gets the bubble over the board instead.
        val anchor = layout.roomPresenceBar.chatAnchorOnStage(by.userId) ?: boardTopCentre()
        layout.chatBubbles.show(by.userId, text, accent, anchor)
        layout.roomPresenceBar.pulse(by.userId)
    }

    /** Top-centre of the board in stage coordinates — the bubble fallback when the
     *  sender has no resolvable seat. */
    private fun boardTopCentre(): Vector2 =
        layout.board.localToStageCoordinates(Vector2(layout.board.width / 2f, layout.board.height))

    private companion object {
        /** Anti-spam window for the send button, in milliseconds. */
        const val COOLDOWN_MS = 2500L
    }
}

package com.alvarex.sudoku.screens.game

import com.badlogic.gdx.graphics.Color
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.brain.Difficulty
import com.alvarex.sudoku.brain.GameMode
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.collab.RoomRoster
import com.alvarex.sudoku.collab.RoomSeat
import com.alvarex.sudoku.collab.RoomSocket
import com.alvarex.sudoku.collab.RoomSync
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.SudokuBoard
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.dismissKeyboard
import com.alvarex.sudoku.ui.launchFireworks

/**
 * The room layer of the game screen: it owns the open room connection and
 * the roster, and applies room events to the shared [game] and [layout].
 */
class RoomGameController(
    private val presenter: GamePresenter,
    private val solver: SolverController,
    private val chat: QuickChatController,
    private val spectate: SpectateController,
) {

    /**
     * Read through the presenter on every access, so a replaced game or layout is always the one
     * used.
     */
    private val game: SudokuGame
        get() = presenter.game
    private val layout: GameLayout
        get() = presenter.layout

    /** The open room connection, or null while playing solo. */
    var socket: RoomSocket? = null
        private set

    /** Whether the room allows auto notes. */
    var allowsAutoNotes: Boolean = true
        private set

    /** True while a dropped connection is being recovered. */
    private var reconnecting = false

    /** The players in the connected room. */
    private val roster = RoomRoster(Theme.MAX_PLAYERS)

    /** Competitive room: peer selections and presses go to the spectator panel. */
    private var isCompetitive = false

    /** Invoked when an alert about the room is dismissed. */
    var onGoHome: () -> Unit = {}

    /**
     * Applies the room's running [sync] state to the screen, binds [socket]
     * and loads the synced grid.
     */
    fun start(socket: RoomSocket, sync: RoomSync) {
        this.socket = socket
        roster.reset(sync.members, sync.youUserId)
        // The mode is matched as a plain string; any other value counts as cooperative.
        isCompetitive = sync.mode == "competitive"
        allowsAutoNotes = sync.allowAutoNotes
        layout.actionBar.setAutoNotesEnabled(sync.allowAutoNotes)

        // Keep the local notes on the synced grid.
        val grid = sync.grid.withNotesFrom(game.grid)

        layout.topBar.setDifficulty(
            tr(
                "game.difficultyAndMode",
                Difficulty.label(sync.difficulty), GameMode.label(sync.mode)
            ),
            Difficulty.ALL.indexOf(sync.difficulty)
        )
        layout.topBar.setRoomCode(sync.code)
        dismissKeyboard(layout.stage)
        layout.pauseOverlay.isVisible = false
        layout.topBar.setPaused(false)
        // This also clears the overlay shown by adopt.
        layout.loadingOverlay.hide()
        layout.standings.hide()
        presenter.clearPendingInput()
        presenter.applyEntryDefaults()
        layout.actionBar.setUndoVisible(false)

        // The chat is given the new socket on every sync, including a resync after a reconnect.
        chat.enter(socket)

        // Room games run without the solver and pause; Settings stays.
        solver.setAvailable(false)
        layout.topBar.setPauseVisible(false)
        layout.topBar.setSettingsVisible(true)
        layout.numberPad.clearPeerPresses()
        // Other boards can be watched only in competitive rooms that allow it.
        val canWatch = isCompetitive && sync.allowSpectate
        layout.roomPresenceBar.apply {
            isVisible = true
            localUserId = sync.youUserId
            showProgress = isCompetitive
            // Custom grids hide the mistake meter.
            showMistakes = !sync.grid.isCustom
            watchable = canWatch
            setMembers(this@RoomGameController.roster.members)
        }
        syncLocalMistakes()
        bindSocket(socket)
        game.loadPuzzle(grid)
        presenter.refreshBoard()
        presenter.updatePadStyles()
        syncLocalMistakes()
        spectate.enter(canWatch, sync.peerBoards, !sync.grid.isCustom)
        game.applyRemoteElapsed(sync.elapsedSeconds)
        presenter.refreshTimer()
    }

    /**
     * Hands the open socket over without closing it while the game is in
     * progress. Null means there is nothing to hand off.
     */
    fun detach(): RoomSocket? {
        val sock = socket
        // Outside a running game nothing is handed off, and the socket stays bound to this
        // controller.
        if (sock == null || !game.isInProgress) return null
        // Once cleared, this controller's lifecycle handlers stop acting on the handed-off socket.
        socket = null
        reconnecting = false
        return sock
    }

    /**
     * Takes over an already open [socket]: binds its handlers, shows the
     * loading overlay and asks for a fresh sync.
     */
    fun adopt(socket: RoomSocket) {
        this.socket = socket
        bindSocket(socket)
        layout.loadingOverlay.show()
        // The answer arrives through onSynced, which calls start and hides the overlay.
        socket.requestSync()
        // Recover right away if the socket is already closed.
        if (!socket.isOpen) reconnectIfDropped()
    }

    /** Asks the server for the room's current state. */
    fun resync() {
        socket?.requestSync()
    }

    /** Leaves the open room and returns the screen to solo play. */
    fun leaveRoom() {
        val s = socket
        if (s != null) {
            // Leave in the background too if the socket couldn't send it, or
            // while the game is still running.
            val midGame = game.isInProgress
            // The socket's leave() is always tried first; the background leave also runs when that
            // send fails or the game is still running.
            if (!s.leave() || midGame) RoomSeat.leaveInBackground()
        }
        leave()
    }

    /**
     * Installs [socket]'s event handlers. The lifecycle handlers act only
     * while [socket] is still the active one.
     */
    private fun bindSocket(socket: RoomSocket) {
        // The token is fetched in a coroutine; a failure ends the room only if this socket is
        // still the active one, so a stale socket's expiry can't tear down a newer room.
        socket.onAuthExpired = { retry ->
            gdxLaunch {
                try {
                    retry(AuthService.accessToken())
                } catch (e: Exception) {
                    if (this@RoomGameController.socket === socket) onRoomLost()
                }
            }
        }
        // Each lifecycle handler compares against the captured socket, so events from a socket
        // that was detached or replaced are ignored here.
        socket.onRemoved = {
            if (this.socket === socket) {
                leave()
                alert(tr("room.leftElsewhereTitle"), tr("room.leftElsewhereMessage"))
            }
        }
        socket.onAlreadyConnected = {
            if (this.socket === socket) {
                leave()
                alert(tr("room.takenOverTitle"), tr("room.takenOverMessage"))
            }
        }
        socket.onTakenOver = {
            if (this.socket === socket) {
                leave()
                alert(tr("room.takenOverTitle"), tr("room.takenOverMessage"))
            }
        }

        // --- Synced room events -------------------------------------------
        socket.onMove = { row, col, value, isNote, by ->
            game.applyRemoteMove(row, col, value, isNote)
            presenter.refreshAfterMove()
            updateMember(by)
        }
        socket.onProgress = { _, peerBoard, pair, by ->
            spectate.onProgress(peerBoard, pair, by)
            updateMember(by)
        }
        socket.onSelect = { row, col, by ->
            if (isCompetitive) {
                spectate.onSelect(row, col, by)
            } else {
                roster.select(by.userId, row, col)
                updateMember(by)
                updatePeerSelections()
            }
        }
        socket.onPress = { digit, isNote, by ->
            if (isCompetitive) {
                spectate.onPress(isNote, by)
            } else {
                layout.numberPad.flashPeerPress(digit, slotColor(by.userId))
                updateMember(by)
            }
        }
        socket.onChat = { messageId, by ->
            chat.onChat(messageId, by, slotColor(by.userId))
        }
        socket.onPlayerJoined = { member ->
            roster.add(member)
            layout.roomPresenceBar.setMembers(roster.members)
            layout.standings.setConnectedMemberCount(roster.connectedCount)
        }
        socket.onPlayerIdle = { userId, member ->
            roster.markIdle(userId, member)
            layout.roomPresenceBar.setMembers(roster.members)
            if (member != null) spectate.onMemberChanged(member)
            updatePeerSelections()
            layout.standings.setConnectedMemberCount(roster.connectedCount)
        }
        socket.onPlayerLeft = { userId ->
            spectate.onPlayerLeft(userId)
            roster.remove(userId)
            layout.roomPresenceBar.setMembers(roster.members)
            updatePeerSelections()
            layout.standings.setConnectedMemberCount(roster.connectedCount)
        }
        socket.onFinished = { result, winnerUserId, durationSeconds, scores ->
            onRoomFinished(result, winnerUserId, durationSeconds, scores)
        }
        // Any sync ends a pending reconnect; only a running room is resumed, and any other state
        // ends the room.
        socket.onSynced = { sync ->
            endReconnect()
            if (sync.state == "running") {
                // Rebinds the handlers and reloads the grid and timer from the fresh state.
                start(socket, sync)
            } else {
                leave()
                alert(tr("game.roomOverTitle"), tr("game.roomOverMessage"))
            }
        }
        socket.onDisconnected = {
            if (this.socket === socket && game.isInProgress) reconnectIfDropped()
        }
    }

    /**
     * Handles the room's finished event: settles the board and shows the
     * standings.
     */
    private fun onRoomFinished(
        result: String,
        winnerUserId: String?,
        durationSeconds: Int,
        scores: List<RoomMember>,
    ) {
        roster.replaceAll(scores)
        // The presence bar is given the scores list as received rather than the roster's copy.
        layout.roomPresenceBar.setMembers(scores)
        chat.onRoomFinished()

        spectate.onRoomFinished()
        syncLocalMistakes()
        // Any result other than "solved" ends the game as game over.
        if (result == "solved") game.applyRemoteSolved() else game.applyRemoteGameOver()
        presenter.clearPendingInput()
        layout.numberPad.clearPeerPresses()
        roster.clearSelections()
        layout.board.setPeerSelections(emptyList())

        // Apply the local player's new cup balance.
        roster.you?.let {
            AuthService.applyCups(it.cups)
            layout.topBar.setCups(it.cups)
        }
        // Fireworks also play for an unsolved result when a winner is named.
        if (result == "solved" || winnerUserId != null) {
            layout.stage.launchFireworks(layout.assets)
        }
        layout.standings.show(
            result,
            winnerUserId,
            durationSeconds,
            scores,
            roster.localUserId,
            layout.topBar.cupCounterCenterOnStage(),
            roster.connectedCount,
            isCompetitive,
            !game.isCustom,
        )
    }

    /** Standings-screen hand-off: ask the server for a rematch. */
    fun requestRematch() {
        socket?.sendRematch()
    }

    /** Opens a watcher on another player's board. */
    fun watch(userId: String) {
        // An unknown userId opens nothing.
        val member = roster.members.firstOrNull { it.userId == userId } ?: return
        spectate.open(member, slotColor(userId))
    }

    /** Stores a synced member update and repaints its cards and meters. */
    private fun updateMember(member: RoomMember) {
        roster.update(member)
        layout.roomPresenceBar.setMembers(roster.members)
        spectate.onMemberChanged(member)
        // The local player's update carries their mistake count.
        if (member.userId == roster.localUserId) syncLocalMistakes()
    }

    /** Takes the local mistake count from the roster. */
    private fun syncLocalMistakes() {
        game.setRemoteMistakes(roster.yourMistakes)
        presenter.refreshMistakes()
    }

    /**
     * Reconnects the room socket behind the loading overlay if it has
     * dropped.
     */
    fun reconnectIfDropped() {
        // Without a socket there is nothing to recover, so only the banner is cleared.
        val sock = socket ?: run {
            ConnectionStatus.clear()
            return
        }
        if (sock.isOpen) {
            ConnectionStatus.clear()
            return
        }
        // Only one recovery runs at a time; the flag is cleared only by endReconnect.
        if (reconnecting) return
        reconnecting = true
        layout.loadingOverlay.show()

        gdxLaunch {
            try {
                val token = AuthService.accessToken()
                // A fresh token is in hand: clear the outage banner, then
                // rejoin behind the overlay.
                ConnectionStatus.clear()
                // A true result leaves the overlay up until onSynced calls endReconnect; false
                // ends the attempt at once. The lambda reports a later loss of the room.
                if (!sock.reconnect(token) { onRoomLost() }) endReconnect()
            } catch (e: NotAuthenticatedException) {
                // Session gone: the room binding is dead too.
                ConnectionStatus.clear()
                onRoomLost()
            } catch (e: Exception) {
                // Unreachable: report it with a retry that reconnects again.
                ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                    reconnectIfDropped()
                }
                // The retry stays on the banner after the room is dropped; it reruns this method,
                // which returns early once no socket is set.
                onRoomLost()
            }
        }
    }

    private fun endReconnect() {
        // This only covers the overlay shown for a reconnect. The overlay shown by adopt stays up
        // until start hides it.
        if (!reconnecting) return
        reconnecting = false
        layout.loadingOverlay.hide()
    }

    /** The room is gone: leave it and tell the player. */
    private fun onRoomLost() {
        endReconnect()
        leave()
        alert(tr("game.roomClosedTitle"), tr("game.roomClosedMessage"))
    }

    /** Drops the room connection and returns the screen to solo play. */
    fun leave() {
        // Ends any pending reconnect before the socket is dropped.
        endReconnect()
        socket?.disconnect()
        socket = null
        // Restores the solo defaults that start overrode.
        isCompetitive = false
        allowsAutoNotes = true
        layout.actionBar.setAutoNotesEnabled(true)
        layout.roomPresenceBar.apply {
            showProgress = false
            showMistakes = true
            watchable = false
        }
        spectate.exit()
        roster.clear()
        layout.board.setPeerSelections(emptyList())
        layout.numberPad.clearPeerPresses()
        layout.roomPresenceBar.isVisible = false
        layout.roomPresenceBar.localUserId = null
        layout.topBar.setRoomCode(null)
        chat.exit()
        layout.actionBar.setUndoVisible(true)
        // Solo play gets the solver and pause back.
        solver.setAvailable(true)
        layout.topBar.setPauseVisible(true)
        layout.topBar.setSettingsVisible(false)
    }

    /** Drops the room connection without touching the running game. */
    fun disconnect() {
        // Unlike leave, this keeps the socket field and all room UI as they are.
        socket?.disconnect()
    }

    /** A member's room color, taken from their roster slot. */
    private fun slotColor(userId: String): Color = Theme.playerColors[roster.slotFor(userId) % Theme.MAX_PLAYERS]

    /** Pushes every selected member's cell to the board, in slot colors. */
    private fun updatePeerSelections() {
        layout.board.setPeerSelections(
            roster.peerSelections().map {
                SudokuBoard.PeerSelection(it.row, it.col, it.colorSlot)
            }
        )
    }

    private fun alert(title: String, message: String) {
        GameDialogs.showAlert(layout.stage, layout.assets, message, title) { onGoHome() }
    }
}

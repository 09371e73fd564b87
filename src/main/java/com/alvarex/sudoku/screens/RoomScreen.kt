package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.auth.ServerUnreachableException
import com.alvarex.sudoku.brain.Difficulty
import com.alvarex.sudoku.brain.GameMode
import com.alvarex.sudoku.brain.SudokuApiClient
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.collab.RoomApiClient
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.collab.RoomSocket
import com.alvarex.sudoku.collab.RoomSync
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.RoomShare
import com.alvarex.sudoku.net.awaitCallback
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.net.isConnectivityFailure
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.LoadingOverlay
import com.alvarex.sudoku.ui.RoomPresenceBar
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backButton
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.dismissKeyboard
import com.alvarex.sudoku.ui.difficultyBadge
import com.alvarex.sudoku.ui.iconButton
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits
import ktx.app.KtxScreen

/**
 * Collab-mode lobby. Hosts a fresh room or joins one by code, then waits in
 * the lobby for the room to start and hands off to [GameScreen].
 *
 * [hostRoom] starts it hosting; [joinRoom] starts it joining a code. Lobby
 * state is driven by messages relayed from [RoomSocket]; the last [RoomSync]
 * is buffered and passed along when the game starts.
 */
class RoomScreen(private val game: MyGame) : KtxScreen {

    private val assets: Assets get() = game.assets

    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    private val root = Table().apply { setFillParent(true) }

    private var roomCode = ""
    private var roomMode = ""
    private var roomDifficulty = ""
    private var roomAllowsSpectate = false
    private var members: List<RoomMember> = emptyList()
    private var isHost = false
    private var localUserId = ""
    private var pendingSync: RoomSync? = null
    private var roomSocket: RoomSocket? = null

    private val lobbyContainer = Table().apply { pad(40f) }
    private val presenceBar = RoomPresenceBar(assets, SudokuGame.MAX_MISTAKES, true)
    private val codeLabel = Label("", assets.titleStyle)
    private val shareButton = TextButton(tr("room.share"), assets.secondaryButton)
    private val startButton = TextButton(tr("room.start"), assets.primaryButton)
    private val waitingLabel = Label(tr("room.waitingForHost"), assets.bodyLargeStyle)
    private val needsPlayerLabel = Label(tr("room.waitingForPlayer"), assets.bodyLargeStyle)
    private val lobbyStatus = Label("", assets.bodyLargeStyle).apply { setWrap(true) }

    private val loadingOverlay = LoadingOverlay(assets)
    // Status card shown while the server is unreachable. Stage-level so it
    // floats above the lobby card.
    private val connectionBanner = ConnectionBanner(assets).apply {
        onRetry = { com.alvarex.sudoku.net.ConnectionStatus.retry() }
    }

    /** How to enter this screen, set before [show]. */
    private sealed interface Intent {
        /** Return to the lobby connection this screen already holds. */
        data object Resume : Intent
        /** Create a new room with these settings. */
        data class Host(
            val mode: String,
            val difficulty: String,
            val allowAutoNotes: Boolean,
            val customPuzzle: String? = null,
            val allowSpectate: Boolean = false,
        ) : Intent
        /** Join the room with this code. */
        data class Join(val code: String) : Intent
    }

    private var intent: Intent? = null

    /** A live lobby connection and its room code, handed between screens. */
    class LobbySession(val socket: RoomSocket, val code: String)

    /** Builds the top bar and the lobby card. */
    init {
        stage.addActor(background)
        stage.addActor(root)
        stage.addActor(loadingOverlay)
        stage.addActor(connectionBanner)

        root.top().pad(24f)

        val top = Table()
        val back = backButton(assets)
        back.onClick { onBackPressed() }
        top.add(back).size(84f, 84f).left()
        top.add(Label(tr("room.title"), assets.headingStyle)).expandX().center()
        val settingsButton = assets.iconButton(assets.iconSettings, 42f)
        settingsButton.onClick { game.openSettings(MyGame.SettingsOrigin.LOBBY) }
        top.add(settingsButton).size(84f, 84f).right()
        root.add(top).growX().padBottom(40f); root.row()

        lobbyContainer.background = assets.panel
        /**
         * Guard against clicks that still arrive while the button is disabled; nothing is sent
         * without a held socket.
         */
        startButton.onClick { if (!startButton.isDisabled) roomSocket?.sendStart() }
        shareButton.onClick {
            // Prefer the native share sheet. Where the platform has none, fall
            // back to the clipboard and say so.
            if (!RoomShare.shareInvite(roomCode)) {
                Gdx.app.clipboard.contents = roomCode
                lobbyStatus.setText(tr("room.shareCopied"))
            }
        }
        root.add(lobbyContainer).growX()
        root.row()
    }

    fun hostRoom(
        mode: String,
        difficulty: String,
        allowAutoNotes: Boolean,
        customPuzzle: String? = null,
        allowSpectate: Boolean = false,
    ) {
        intent = Intent.Host(mode, difficulty, allowAutoNotes, customPuzzle, allowSpectate)
    }

    fun joinRoom(code: String) {
        intent = Intent.Join(code)
    }

    fun returnFromSettings() {
        intent = Intent.Resume
    }

    /**
     * Hands this screen's live lobby socket to the caller and drops the
     * reference, returning null when there is none to give.
     */
    fun detachLobby(): LobbySession? {
        val socket = roomSocket ?: return null
        // Once detached, dispose, onBackPressed and the identity checks in bind no longer touch
        // this socket.
        roomSocket = null
        return LobbySession(socket, roomCode)
    }

    /**
     * Takes a live lobby connection back, re-binds its handlers to this screen
     * and asks for a fresh sync; the next [show] resumes it.
     */
    fun adoptLobby(session: LobbySession) {
        roomSocket = session.socket
        roomCode = session.code
        // Re-binding points the socket's handlers at this screen's state again. requestSync then
        // refreshes members and room state that may have changed while the socket was held
        // elsewhere.
        bind(session.socket, session.code)
        session.socket.requestSync()
        intent = Intent.Resume
    }

    /** Renders the waiting lobby once a room code is known. */
    private fun showLobby(code: String) {
        lobbyContainer.clearChildren()
        codeLabel.setText(spaced(code))

        lobbyContainer.add(Label(tr("room.code"), assets.sectionTitleStyle)).padBottom(8f).row()
        lobbyContainer.add(codeLabel).padBottom(16f).row()
        lobbyContainer.add(shareButton).growX().height(80f).padBottom(24f).row()

        // Read-only chips for the room's difficulty, mode and live view.
        val modeChips = Table().apply {
            add(difficultyBadge(assets, Difficulty.label(roomDifficulty))).padRight(8f)
            add(difficultyBadge(assets, GameMode.label(roomMode)))
            if (roomAllowsSpectate) {
                add(difficultyBadge(assets, tr("room.liveViewBadge"))).padLeft(8f)
            }
        }
        lobbyContainer.add(modeChips).padBottom(8f).row()
        lobbyContainer.add(Label(GameMode.description(roomMode), assets.bodyStyle))
            .width(560f).padBottom(40f).row()

        lobbyContainer.add(Label(tr("room.players"), assets.sectionTitleStyle))
            .left().padBottom(8f).row()
        lobbyContainer.add(presenceBar).growX().padBottom(40f).row()

        if (isHost) {
            lobbyContainer.add(startButton).growX().height(96f).row()
            lobbyContainer.add(needsPlayerLabel).padTop(8f).row()
        } else {
            lobbyContainer.add(waitingLabel).row()
        }
        lobbyContainer.add(lobbyStatus).width(560f).padTop(16f).row()

        presenceBar.setMembers(members)
        updateStartButtonState()
    }

    /** Enables Start once at least two players are present; hosts only see this. */
    private fun updateStartButtonState() {
        // Start needs two or more members: a host alone in the room sees it disabled and the
        // waiting-for-player hint.
        val canStart = members.size >= 2
        startButton.isDisabled = !canStart
        // Taking touch away as well as disabling the button keeps a dimmed Start from reacting.
        // The click handler checks isDisabled too.
        startButton.touchable = if (canStart) Touchable.enabled else Touchable.disabled
        startButton.color.a = if (canStart) 1f else 0.5f
        needsPlayerLabel.isVisible = !canStart
    }

    /**
     * Replaces the lobby content with [message] and a Back button, so the
     * user can always leave.
     */
    private fun showStatusOnly(message: String) {
        lobbyContainer.clearChildren()
        lobbyStatus.setText(message)
        lobbyContainer.add(lobbyStatus).width(560f).padBottom(24f).row()
        val back = TextButton(tr("common.back"), assets.secondaryButton)
        back.onClick { onBackPressed() }
        lobbyContainer.add(back).growX().height(90f).row()
    }

    /**
     * Spaces out the code for reading, e.g. "AB12" becomes "A B 1 2".
     */
    private fun spaced(code: String): String = code.toCharArray().joinToString(" ")

    private fun startIntent(pending: Intent) {
        // Every attempt first shows the status view, so Back stays reachable while connecting.
        showStatusOnly(tr("room.connecting"))
        when (pending) {
            is Intent.Host -> host(pending)
            is Intent.Join -> gdxLaunch {
                try {
                    val token = AuthService.accessToken()
                    ConnectionStatus.clear()
                    connect(pending.code, token)
                } catch (_: NotAuthenticatedException) {
                    ConnectionStatus.clear()
                    goToLogin()
                } catch (e: Exception) {
                    // Everything but an invalid session is worth a retry.
                    showStatusOnly(tr("connection.unreachable"))
                    ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                        // The retry reruns the whole join, including a fresh token fetch.
                        startIntent(pending)
                    }
                }
            }
            // show handles Resume itself before it gets here, so there is nothing to start.
            Intent.Resume -> Unit
        }
    }

    /** Creates a room, then connects to its lobby. */
    private fun host(pending: Intent.Host) {
        // The overlay is hidden in the finally block on every outcome, including the switch to
        // login.
        loadingOverlay.show()
        gdxLaunch {
            try {
                val code = AuthService.authenticated { token ->
                    awaitCallback { onSuccess, onFailure ->
                        RoomApiClient.createRoom(
                            pending.difficulty,
                            pending.mode,
                            pending.allowAutoNotes,
                            token,
                            onSuccess,
                            onFailure,
                            pending.customPuzzle,
                            pending.allowSpectate,
                        )
                    }
                }.code
                // Room creation reached the server, so any unreachable banner is out of date.
                ConnectionStatus.clear()
                connect(code, AuthService.accessToken())
            } catch (_: NotAuthenticatedException) {
                ConnectionStatus.clear()
                goToLogin()
            } catch (e: Exception) {
                Gdx.app.error("RoomScreen", "Failed to create room", e)
                if (e is ServerUnreachableException || e.isConnectivityFailure()) {
                    // Retry the whole attempt once the server is reachable.
                    showStatusOnly(tr("connection.unreachable"))
                    ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                        // The retry creates the room again from the same settings.
                        host(pending)
                    }
                } else {
                    ConnectionStatus.clear()
                    // Failures that are not connectivity ones are not retried; the exception's
                    // message is shown, or a generic one when it has none.
                    showStatusOnly(e.message ?: tr("room.createFailed"))
                }
            } finally {
                loadingOverlay.hide()
            }
        }
    }

    private fun goToLogin() {
        game.setScreen<LoginScreen>()
    }

    /** Opens the lobby socket for [code]. */
    private fun connect(
        code: String,
        token: String,
        takeover: Boolean = false,
    ) {
        val socket = RoomSocket(SudokuApiClient.baseUrl, code)
        roomSocket = socket
        roomCode = code
        bind(socket, code)
        socket.connect(token, takeover)
    }

    private fun bind(socket: RoomSocket, code: String) {
        // The token expired: fetch a fresh one and let the socket retry.
        socket.onAuthExpired = { retry ->
            gdxLaunch {
                try {
                    retry(AuthService.accessToken())
                } catch (_: NotAuthenticatedException) {
                    goToLogin()
                } catch (ee: Exception) {
                    // Everything short of an invalid session is worth a retry.
                    ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                        reconnectIfDropped()
                    }
                    // Meanwhile offer a rejoin by code.
                    onRoomLost()
                }
            }
        }

        socket.onSynced = { sync ->
            isHost = sync.isHost
            localUserId = sync.youUserId
            roomMode = sync.mode
            roomDifficulty = sync.difficulty
            roomAllowsSpectate = sync.mode == "competitive" && sync.allowSpectate
            pendingSync = sync
            members = sync.members

            presenceBar.localUserId = sync.youUserId
            lobbyStatus.setText("")
            if (sync.state == "running") enterGame(sync) else showLobby(code)
        }
        // The game is entered with the last buffered sync. If no sync has arrived yet, a start
        // message is ignored.
        socket.onStarted = { pendingSync?.let(::enterGame) }
        // Key by userId and replace rather than append, so a reconnect does not
        // duplicate the chip in the presence bar.
        socket.onPlayerJoined = { joined ->
            members = if (members.any { it.userId == joined.userId }) {
                members.map { if (it.userId == joined.userId) joined else it }
            } else {
                members + joined
            }
            pendingSync = pendingSync?.copy(members = members)
            presenceBar.setMembers(members)
            updateStartButtonState()
        }
        // Replace the affected member; without a new one, mark it disconnected.
        socket.onPlayerIdle = { userId, member ->
            members = members.map { m ->
                if (m.userId != userId) m else member ?: m.copy(connected = false)
            }
            pendingSync = pendingSync?.copy(members = members)
            presenceBar.setMembers(members)
            updateStartButtonState()
        }
        socket.onPlayerLeft = { userId ->
            members = members.filter { it.userId != userId }
            pendingSync = pendingSync?.copy(members = members)
            presenceBar.setMembers(members)
            updateStartButtonState()
        }
        socket.onErrorMessage = { message ->
            Gdx.app.error("RoomScreen", "Room error: $message")
            lobbyStatus.setText(message)
        }
        socket.onAlreadyConnected = {
            // Ignore events from a socket this screen no longer holds.
            if (roomSocket === socket) promptTakeover(code)
        }
        socket.onTakenOver = {
            if (roomSocket === socket) onTakenOver()
        }
        socket.onDisconnected = {
            // Only react while the lobby owns the connection; once the socket
            // has been handed to the running game, it is not the lobby's.
            if (roomSocket === socket) reconnectIfDropped()
        }
        socket.onRemoved = {
            if (roomSocket === socket) onTakenOver(
                tr("room.leftElsewhereTitle"), tr("room.leftElsewhereMessage"),
            )
        }
    }

    /**
     * This account is already connected to the room elsewhere. Offer to
     * continue here, taking the seat over, or to go back.
     */
    private fun promptTakeover(code: String) {
        showStatusOnly(tr("room.alreadyConnectedTitle"))
        GameDialogs.showConfirm(
            stage = stage,
            assets = assets,
            title = tr("room.alreadyConnectedTitle"),
            message = tr("room.alreadyConnectedMessage", code),
            confirmLabel = tr("room.continueHere"),
            onCancel = { onBackPressed() },
            onConfirm = {
                showStatusOnly(tr("room.connecting"))
                gdxLaunch {
                    try {
                        // takeover asks the server to move the seat to this connection.
                        connect(code, AuthService.accessToken(), takeover = true)
                    } catch (_: NotAuthenticatedException) {
                        goToLogin()
                    } catch (e: Exception) {
                        showStatusOnly(tr("connection.unreachable"))
                        ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                            // If the server cannot be reached, the retry asks the user again
                            // rather than taking over silently.
                            promptTakeover(code)
                        }
                    }
                }
            },
        )
    }

    /** The seat is held elsewhere now; release the socket and go back. */
    private fun onTakenOver(title: String = tr("room.takenOverTitle"), message: String = tr("room.takenOverMessage")) {
        // Only disconnect, unlike onBackPressed, which calls leave: the seat now belongs to the
        // other connection.
        roomSocket?.disconnect()
        roomSocket = null
        showStatusOnly(message)
        GameDialogs.showAlert(stage, assets, message, title) {
            game.setScreen<PlayScreen>()
        }
    }

    /**
     * Reconnects this screen's lobby socket if it has dropped. An open socket
     * is left alone, so this is safe to call from [show], [resume] and
     * [ConnectionStatus.retry].
     */
    private fun reconnectIfDropped() {
        // With no socket, or one that is still open, there is nothing to reconnect, so only the
        // unreachable banner is cleared.
        val socket = roomSocket ?: return ConnectionStatus.clear()
        if (socket.isOpen) return ConnectionStatus.clear()
        lobbyStatus.setText(tr("room.reconnecting"))
        gdxLaunch {
            try {
                val token = AuthService.accessToken()
                // Clear before reconnecting: the server is reachable again.
                ConnectionStatus.clear()
                // The callback falls back to the Rejoin view.
                if (!socket.reconnect(token) { onRoomLost() }) lobbyStatus.setText("")
            } catch (_: NotAuthenticatedException) {
                ConnectionStatus.clear()
                goToLogin()
            } catch (e: Exception) {
                // Retry in the background and offer a rejoin meanwhile.
                ConnectionStatus.reportUnreachable(tr("connection.unreachable")) {
                    reconnectIfDropped()
                }
                // The dead socket is dropped at once; the background retry then finds roomSocket
                // null and only clears the banner.
                onRoomLost()
            }
        }
    }

    /**
     * The lobby's connection is gone. Drop the dead socket and offer a fresh
     * join by the code already known, or Back.
     */
    private fun onRoomLost() {
        roomSocket?.disconnect()
        roomSocket = null
        lobbyContainer.clearChildren()
        // roomCode is kept after the socket is dropped, so Rejoin can use it.
        lobbyStatus.setText(tr("room.lostConnection", roomCode))
        lobbyContainer.add(lobbyStatus).width(560f).padBottom(24f).row()
        val rejoin = TextButton(tr("room.rejoin"), assets.primaryButton)
        rejoin.onClick {
            // The code is read at click time, not when the button is built.
            val code = roomCode
            startIntent(Intent.Join(code))
        }
        lobbyContainer.add(rejoin).growX().height(96f).padBottom(8f).row()
        val back = TextButton(tr("common.back"), assets.secondaryButton)
        back.onClick { onBackPressed() }
        lobbyContainer.add(back).growX().height(90f).row()
    }

    /**
     * Hands the buffered socket to [GameScreen] with the sync snapshot and
     * switches there. Harmless to call more than once — it only acts when a live
     * socket is still held, so a duplicate `started` cannot re-enter the game.
     */
    private fun enterGame(sync: RoomSync) {
        // A second call finds roomSocket already null and returns here, so the game is started
        // only once per socket.
        val socket = roomSocket ?: return
        dismissKeyboard(stage)
        game.getScreen<GameScreen>().startRoomGame(socket, sync)
        // Drop the reference right after the handoff. The identity checks in bind then ignore this
        // socket's later events, and dispose and onBackPressed can no longer close or leave the
        // game's connection.
        roomSocket = null
        // Only navigate when this is still the shown screen; otherwise the
        // game is told the room started while settings were open.
        if (game.shownScreen === this) {
            game.setScreen<GameScreen>()
        } else {
            game.onRoomStartedWhileInSettings()
        }
    }

    private fun onBackPressed() {
        dismissKeyboard(stage)
        // Deliberate exit from the lobby: tell the server we left.
        roomSocket?.leave()
        roomSocket = null
        game.setScreen<PlayScreen>()
    }

    /**
     * Applies the pending [intent] and connects (or resumes) accordingly.
     *
     * On resume it keeps the held socket, asks for a sync and reconnects it if
     * it has dropped.
     */
    override fun show() {
        Gdx.input.inputProcessor = stage

        // Resume keeps the held socket and all lobby state. With no socket left to resume there is
        // nothing to show, so the player goes back to PlayScreen.
        if (intent == Intent.Resume) {
            intent = null
            val socket = roomSocket
            if (socket == null) {
                game.setScreen<PlayScreen>()
                return
            }
            // Show the connecting view only if the lobby card is still empty, so an already built
            // lobby stays in place while the sync is pending.
            if (lobbyContainer.children.isEmpty) showStatusOnly(tr("room.connecting"))
            socket.requestSync()
            // A dropped socket cannot answer the sync request, so it is reconnected as well.
            if (!socket.isOpen) reconnectIfDropped()
            return
        }

        // Any other entry starts from scratch: close a leftover socket and reset every room field,
        // so the members, host flag or buffered sync of a previous room cannot leak into the new
        // one.
        roomSocket?.disconnect()
        roomSocket = null

        roomCode = ""
        roomMode = ""
        roomDifficulty = ""
        roomAllowsSpectate = false
        members = emptyList()
        isHost = false
        localUserId = ""
        pendingSync = null
        lobbyStatus.setText("")

        val pending = intent
        intent = null
        if (pending != null) {
            startIntent(pending)
        } else {
            // Opened with no pending intent — send the player back rather than
            // sitting on an empty lobby.
            game.setScreen<PlayScreen>()
        }
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)

        // The banner is refreshed each frame from the shared ConnectionStatus, which retry
        // callbacks change outside this screen.
        connectionBanner.setStatus(ConnectionStatus.message, ConnectionStatus.isRetrying)
        // Padding is applied again each frame because the banner's reserved height and the
        // safe-area insets can change at runtime.
        applySafeAreaPadding()

        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        stage.viewport.update(width, height, true)
    }

    /** Re-checks the lobby connection on return to the foreground. */
    override fun resume() {
        reconnectIfDropped()
    }

    private fun applySafeAreaPadding() {
        val vp = stage.viewport
        background.setSize(vp.worldWidth, vp.worldHeight)
        // Top: device safe area plus a 24 gap, plus room for the banner.
        val chromeReserve = vp.toWorldUnits(SafeArea.topPx) + 24f
        root.applyTopPadding(chromeReserve + connectionBanner.reservedHeight())
        root.padBottom(vp.toWorldUnits(SafeArea.bottomPx) + 24f)
        // The sides get the safe-area inset plus a 40-unit margin, matching the lobby card's
        // padding.
        root.padLeft(vp.toWorldUnits(SafeArea.leftPx) + 40f)
        root.padRight(vp.toWorldUnits(SafeArea.rightPx) + 40f)
    }

    /**
     * Closes this screen's own lobby connection. A socket already handed to the
     * running game is no longer held here, so it stays open.
     */
    override fun dispose() {
        // A socket already handed to the game or detached is null here, so only the lobby's own
        // connection is closed.
        roomSocket?.disconnect()
        stage.dispose()
    }

    override fun pause() = Unit
}

package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.ScreenUtils
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.collab.RoomSocket
import com.alvarex.sudoku.collab.RoomSync
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.RoomShare
import com.alvarex.sudoku.screens.game.GameInputController
import com.alvarex.sudoku.screens.game.GameLayout
import com.alvarex.sudoku.screens.game.GamePresenter
import com.alvarex.sudoku.screens.game.GameSession
import com.alvarex.sudoku.screens.game.QuickChatController
import com.alvarex.sudoku.screens.game.RoomGameController
import com.alvarex.sudoku.screens.game.SoloGameController
import com.alvarex.sudoku.screens.game.SolverController
import com.alvarex.sudoku.screens.game.SpectateController
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.Theme
import ktx.app.KtxScreen

/**
 * Orchestration only — the logic lives in the `game` package:
 * - [SudokuGame] owns the board state;
 * - [GamePresenter] applies that state to the views;
 * - the controllers react to input / room / solver events.
 *
 * This class just wires them together, runs the frame loop, and owns navigation
 * (back, settings, leaving a room).
 */
class GameScreen(
    private val game: MyGame,
    private val sudokuGame: SudokuGame = SudokuGame(),
) : KtxScreen {

    /**
     * Property initializers run in declaration order, so each controller must be declared after
     * the ones passed to its constructor; a later one would be passed as null.
     */
    private val layout = GameLayout(game.assets)
    private val presenter = GamePresenter(sudokuGame, layout)

    private val solver = SolverController(presenter)
    private val chat = QuickChatController(presenter)
    private val spectate = SpectateController(presenter)
    private val room = RoomGameController(presenter, solver, chat, spectate)
    private val solo = SoloGameController(presenter, solver, room)
    private val input = GameInputController(presenter, room, solver)

    init {
        // Input and the solver both report a solve, and both go through solo.onSolved.
        input.onSolved = { solo.onSolved() }
        input.onGameOver = { solo.onGameOver() }
        solver.onSolved = { solo.onSolved() }
        room.onGoHome = { goHome() }

        layout.topBar.onBack = { onBackPressed() }
        layout.topBar.onPause = { togglePause() }
        layout.topBar.onSettings = { openSettings() }
        layout.topBar.onShareRoomCode = { code -> RoomShare.shareInvite(code) }
        layout.pauseOverlay.onResume = { togglePause() }
        layout.pauseOverlay.onSettings = { openSettings() }
        layout.connectionBanner.onRetry = { ConnectionStatus.retry() }

        layout.board.onCellTapped = { row, col -> input.onCellTapped(row, col) }
        layout.numberPad.onDigitTapped = { digit -> input.onDigitButtonTapped(digit) }
        layout.actionBar.onErase = { input.onErase() }
        layout.actionBar.onUndo = { input.onUndo() }
        layout.actionBar.onNotes = { input.onToggleNotesMode() }
        layout.actionBar.onAutoNotes = { input.onAutoNotes() }
        layout.actionBar.onToggleOrder = { input.onToggleSelectionOrder() }
        layout.actionBar.onToggleShowNotes = { input.onToggleShowNotes() }
        layout.actionBar.onChat = { chat.togglePicker() }
        layout.quickChatPicker.onPick = { messageId -> chat.send(messageId) }
        layout.roomPresenceBar.onMemberTapped = { userId -> room.watch(userId) }
        layout.solverPanel.onOpen = { solver.open() }
        layout.solverPanel.onNext = { solver.advance() }
        layout.solverPanel.onPrev = { solver.rewind() }
        layout.solverPanel.onClose = { solver.close() }

        layout.soloResult.onPlayAgain = { solo.requestNewPuzzle() }
        layout.soloResult.onGoHome = {
            layout.soloResult.hide()
            game.setScreen<WelcomeScreen>()
        }
        layout.standings.onGoHome = {
            layout.standings.hide()
            goHome()
        }
        layout.standings.onPlayAgain = { room.requestRematch() }
    }

    private fun goHome() {
        room.leaveRoom()
        game.setScreen<WelcomeScreen>()
    }

    /** Launches a fresh solo game at the given difficulty. */
    fun newGame(newDifficulty: String) {
        solo.newGame(newDifficulty)
    }

    /** Launches a game on a custom puzzle. */
    fun newCustomGame(grid: SudokuGrid) {
        solo.newCustomGame(grid)
    }

    fun startRoomGame(socket: RoomSocket, sync: RoomSync) {
        room.start(socket, sync)
    }

    private fun openSettings() {
        game.openSettings(MyGame.SettingsOrigin.GAME)
    }

    /** Called on return from settings to resync the room state. */
    fun onReturnFromSettings() {
        room.resync()
    }

    /**
     * Hands the live session over so it can survive this instance ([dispose]) and be
     * revived later ([resumeSession]).
     *
     * Returns null when there is nothing worth keeping: no detached room socket and
     * either a room still attached or no in-progress solo match.
     */
    fun detachSession(): GameSession? {
        // Detaching runs before the check, so room.socket below is read after the attempt.
        val roomSocket = room.detach()
        // Returns null when nothing was detached and either a room socket is still attached or the
        // solo game is not in progress; an in-progress solo game with no room is always kept.
        if (roomSocket == null && room.socket != null || roomSocket == null && !sudokuGame.isInProgress) {
            return null
        }
        return GameSession(
            game = sudokuGame,
            socket = roomSocket,
            difficulty = solo.difficulty,
            customPuzzle = solo.customPuzzle,
            notesVisible = presenter.notesVisible,
        )
    }

    /** Adopts a session detached earlier, instead of [newGame] / [startRoomGame]. */
    fun resumeSession(session: GameSession) {
        // Applied before either branch, so it holds for both room and solo resumes.
        presenter.setNotesVisible(session.notesVisible)
        val socket = session.socket
        // A session with a socket resumes as a room game, and its difficulty and custom puzzle are
        // not used.
        if (socket != null) {
            room.adopt(socket)
        } else {
            solo.restore(session.difficulty, session.customPuzzle)
        }
    }

    override fun show() {
        // Set on every show, since another screen may have taken the input processor.
        Gdx.input.inputProcessor = layout.stage
        layout.topBar.setUser(AuthService.profile)
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        layout.connectionBanner.setStatus(ConnectionStatus.message, ConnectionStatus.isRetrying)
        layout.applySafeAreaPadding()
        // Tick before refreshTimer, so the shown time includes this frame's delta.
        sudokuGame.tick(delta)
        presenter.refreshTimer()
        // Follows the cup counter only while standings are visible, because the counter can move
        // between frames.
        if (layout.standings.isVisible) {
            layout.standings.trackCounterPosition(layout.topBar.cupCounterCenterOnStage())
        }
        // Scene2D order: actions update before the stage is drawn.
        layout.stage.act(delta)
        layout.stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // Passing true centers the camera on the new viewport size.
        layout.stage.viewport.update(width, height, true)
    }

    override fun pause() {}
    /**
     * After the app returns to the foreground, a room socket that dropped is reconnected.
     */
    override fun resume() {
        room.reconnectIfDropped()
    }

    override fun dispose() {
        room.disconnect()
        layout.dispose()
    }

    private fun togglePause() {
        sudokuGame.togglePause()
        layout.pauseOverlay.isVisible = sudokuGame.isPaused
        layout.topBar.setPaused(sudokuGame.isPaused)
        // Pending input is cleared only on pausing, not on resuming.
        if (sudokuGame.isPaused) presenter.clearPendingInput()
    }

    /**
     * Back navigation. Three cases:
     * - game no longer in progress: back just returns home;
     * - in a room: ask for confirmation before leaving;
     * - solo in progress: pause, then confirm abort. Cancel returns to the game, paused.
     */
    private fun onBackPressed() {
        // Checked first, so a finished room match returns home without the leave confirmation.
        if (!sudokuGame.isInProgress) {
            goHome()
            return
        }
        if (room.socket != null) {
            confirmLeaveRoom()
            return
        }
        sudokuGame.beginExitConfirmation()
        layout.pauseOverlay.isVisible = true
        layout.topBar.setPaused(true)
        presenter.clearPendingInput()
        // On cancel, the overlay and top bar are set from sudokuGame.isPaused rather than a fixed
        // value, so they match whatever state cancelExitConfirmation leaves.
        GameDialogs.showAbortConfirm(
            layout.stage,
            layout.assets,
            onCancel = {
                sudokuGame.cancelExitConfirmation()
                layout.pauseOverlay.isVisible = sudokuGame.isPaused
                layout.topBar.setPaused(sudokuGame.isPaused)
            },
            onConfirm = { goHome() },
        )
    }

    /** Room match in progress: never exit without this confirm. */
    private fun confirmLeaveRoom() {
        // Pending input is cleared before the dialog opens, so it is not left pending while the
        // dialog is up.
        presenter.clearPendingInput()
        GameDialogs.showConfirm(
            layout.stage,
            layout.assets,
            tr("room.leaveTitle"),
            tr("room.leaveRunningMessage"),
            tr("room.leave"),
            onConfirm = { goHome() },
        )
    }
}

package com.alvarex.sudoku.screens.game

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.Value
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.ui.ActionBar
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.ChatBubbleLayer
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.GameTopBar
import com.alvarex.sudoku.ui.LoadingOverlay
import com.alvarex.sudoku.ui.NumberPad
import com.alvarex.sudoku.ui.PauseOverlay
import com.alvarex.sudoku.ui.QuickChatPicker
import com.alvarex.sudoku.ui.RoomPresenceBar
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.SoloResultOverlay
import com.alvarex.sudoku.ui.SolverPanel
import com.alvarex.sudoku.ui.SpectatorOverlay
import com.alvarex.sudoku.ui.StandingsOverlay
import com.alvarex.sudoku.ui.SudokuBoard
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.toWorldUnits

/**
 * Holds every scene2d widget for the game screen and their layout. Pure view —
 * no game rules, no input handling.
 */
class GameLayout(val assets: Assets) : Disposable {

    val stage: Stage
    private val background: Image
    val topBar: GameTopBar
    val roomPresenceBar: RoomPresenceBar
    val board: SudokuBoard
    val numberPad: NumberPad
    val actionBar: ActionBar
    val solverPanel: SolverPanel
    val pauseOverlay: PauseOverlay
    val loadingOverlay: LoadingOverlay
    val standings: StandingsOverlay
    val soloResult: SoloResultOverlay
    val chatBubbles: ChatBubbleLayer
    val quickChatPicker: QuickChatPicker
    val spectator: SpectatorOverlay
    val connectionBanner: ConnectionBanner
    private val root: Table
    private val scroll: ScrollPane
    private val boardSize: Float
    // Kept so [setSolverRowVisible] can collapse the row when the panel is hidden.
    private var solverCell: Cell<SolverPanel>? = null

    init {
        // ExtendViewport keeps at least 720x1280 world units and extends the longer axis, so the
        // world size can exceed these numbers.
        stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))

        background = backgroundImage(assets)
        topBar = GameTopBar(assets, SudokuGame.MAX_MISTAKES)
        roomPresenceBar = RoomPresenceBar(assets, SudokuGame.MAX_MISTAKES).apply { isVisible = false }
        board = SudokuBoard(assets)
        numberPad = NumberPad(assets)
        actionBar = ActionBar(assets)
        solverPanel = SolverPanel(assets)
        pauseOverlay = PauseOverlay(assets)
        loadingOverlay = LoadingOverlay(assets)
        standings = StandingsOverlay(assets)
        soloResult = SoloResultOverlay(assets)
        chatBubbles = ChatBubbleLayer(assets)
        quickChatPicker = QuickChatPicker(assets)
        spectator = SpectatorOverlay(assets, SudokuGame.MAX_MISTAKES)
        connectionBanner = ConnectionBanner(assets)

        root = Table()
        scroll = ScrollPane(root).apply {
            setFillParent(true)
            // Horizontal scrolling is off and vertical is on, so the column scrolls only when it
            // is taller than the screen.
            setScrollingDisabled(true, false)
            setOverscroll(false, false)
            setFadeScrollBars(false)
        }
        // The board is square, 720 world units a side, equal to the minimum world width.
        boardSize = Theme.WORLD_W

        // Z-order: background, scrolling column, then the overlays added last
        // so they paint over the column; chat bubbles follow the scroll offset.
        stage.addActor(background)
        stage.addActor(scroll)
        // A lambda rather than a value, so the bubbles read the current scroll position each time
        // and stay pinned to the cells they point at.
        stage.addActor(chatBubbles.apply { scrollOffset = { scroll.visualScrollY } })
        stage.addActor(spectator)
        stage.addActor(loadingOverlay)
        stage.addActor(connectionBanner)
        stage.addActor(standings)
        stage.addActor(soloResult)
        stage.addActor(quickChatPicker)

        // The uniform 24 pad is a default; applySafeAreaPadding later overrides every side.
        root.top().pad(24f)
        root.add(topBar).growX().padBottom(16f).padLeft(HORIZONTAL_PAD).padRight(HORIZONTAL_PAD)
        root.row()
        root.add(roomPresenceBar).growX().padBottom(24f).padLeft(HORIZONTAL_PAD).padRight(HORIZONTAL_PAD)
        root.row()
        // PauseOverlay stacked atop the board so it covers only the board,
        // not the top bar / pad / action bar.
        root.add(Stack().apply {
            add(board)
            add(pauseOverlay)
        }).size(boardSize).padBottom(40f)
        root.row()
        // Stored on the cell so its height and bottom gap can be zeroed
        // when the solver panel is hidden.
        solverCell = root.add(solverPanel).growX().padBottom(24f).padLeft(HORIZONTAL_PAD).padRight(HORIZONTAL_PAD)
        root.row()
        root.add(numberPad).growX().padBottom(24f)
        root.row()
        root.add(actionBar).growX().padLeft(HORIZONTAL_PAD).padRight(HORIZONTAL_PAD)
    }

    /**
     * Sizes are read once per call, so rerun this whenever the viewport world size or the
     * safe-area insets change.
     */
    fun applySafeAreaPadding() {
        val vp = stage.viewport
        // Background fills the full world (edge-to-edge under notches/docks).
        background.setSize(vp.worldWidth, vp.worldHeight)
        // Root content clears the system insets so nothing sits under the notch or bottom dock.
        root.applyTopPadding(vp.toWorldUnits(SafeArea.topPx) + 24f + connectionBanner.reservedHeight())
        root.padBottom(vp.toWorldUnits(SafeArea.bottomPx) + 24f)
        root.padLeft(vp.toWorldUnits(SafeArea.leftPx))
        root.padRight(vp.toWorldUnits(SafeArea.rightPx))
    }

    fun setSolverRowVisible(visible: Boolean) {
        solverPanel.isVisible = visible
        // An invisible actor still takes its cell's space in a Table, so the height and the bottom
        // gap are zeroed to collapse the row.
        solverCell?.height(if (visible) Value.prefHeight else Value.zero)
        solverCell?.padBottom(if (visible) 24f else 0f)
        // Cell changes don't relayout on their own; this makes the root lay out again.
        root.invalidateHierarchy()
    }

    override fun dispose() {
        stage.dispose()
    }

    companion object {
        private const val HORIZONTAL_PAD = 16f
    }
}

/*
 * Provides an editor in which tapping the board selects a cell and tapping the number pad changes
 * that cell in a CustomPuzzleDraft. The draft is the only source of what the board shows. Each
 * edit handler changes the draft and then calls refresh, which redraws the grid and selection,
 * re-runs validation, updates the status text and its style, and enables the start button only
 * when the draft reports Ready. Because show reads the stored mode to build the hint and button
 * text, open should run before show; otherwise the default solo mode is used. Starting either
 * hands the draft's wire form to RoomScreen for a multiplayer mode or passes its grid to the game.
 */
package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.brain.CustomPuzzle
import com.alvarex.sudoku.brain.CustomPuzzleDraft
import com.alvarex.sudoku.brain.GameMode
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.NumberPad
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.SudokuBoard
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backButton
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits

import ktx.app.KtxScreen

/**
 * Custom puzzle editor. Enter a puzzle's clues here, then start a solo game with it
 * or host a room with it.
 *
 * [open] records which mode is being set up so [show] can label the screen and
 * [onStart] can hand a ready [CustomPuzzleDraft] on.
 */
class CustomPuzzleScreen(
    private val game: MyGame,
) : KtxScreen {

    private val assets: Assets get() = game.assets

    /**
     * ExtendViewport keeps at least WORLD_W by WORLD_H world units visible and extends one axis to
     * match the screen's aspect ratio.
     */
    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    private val root = Table()
    /**
     * Only vertical scrolling is allowed (x disabled, y enabled), with no overscroll bounce and
     * scroll bars that stay visible.
     */
    private val scroll = ScrollPane(root).apply {
        setFillParent(true)
        setScrollingDisabled(true, false)
        setOverscroll(false, false)
        setFadeScrollBars(false)
    }
    private val draft = CustomPuzzleDraft()
    /**
     * Stays "solo" until open replaces it; GameMode.isMultiplayer on this value picks the start
     * path and the button text.
     */
    private var mode = "solo"
    private var allowAutoNotes = false
    private var allowSpectate = false
    /**
     * A value of -1 in either coordinate means no cell is selected, which hasSelection checks.
     */
    private var selectedRow = -1
    private var selectedCol = -1

    private val board = SudokuBoard(assets)
    private val numberPad = NumberPad(assets)
    private val modeLabel = Label("", assets.bodyLargeStyle).apply { wrap = true }
    private val statusLabel = Label("", assets.bodyLargeStyle).apply { wrap = true }
    /**
     * The LabelStyle copy constructor makes a separate style, so setting its font colour leaves
     * the shared bodyLargeStyle unchanged.
     */
    private val errorStyle = Label.LabelStyle(assets.bodyLargeStyle).apply { fontColor = Theme.formError }
    private val eraseButton = ImageTextButton(
        tr("custom.erase"),
        assets.iconButtonStyle(assets.secondaryButtonLarge, assets.iconErase),
    )
    private val clearButton = TextButton(tr("custom.clear"), assets.secondaryButtonLarge)
    /**
     * The text is left empty here because show fills it in for the current mode.
     */
    private val startButton = TextButton("", assets.primaryButtonLarge)

    init {
        stage.addActor(background)
        stage.addActor(scroll)
        root.top()

        val back = backButton(assets)
        back.onClick { game.setScreen<PlayScreen>() }
        val titleRow = Table().apply {
            add(back).size(96f).left()
            add(Label(tr("custom.title"), assets.titleLargeStyle)).expandX().center()
            // An empty cell as wide as the back button balances the row, so the title stays
            // centred on the screen.
            add().width(96f)
        }
        root.add(titleRow).growX().padLeft(16f).padRight(16f).padBottom(8f).row()
        root.add(modeLabel).growX().padLeft(16f).padRight(16f).padBottom(16f).row()

        board.onCellTapped = { row, col -> selectCell(row, col) }
        // The board is a square whose side is the full world width.
        root.add(board).size(Theme.WORLD_W).padBottom(24f).row()

        numberPad.onDigitTapped = { digit -> enterDigit(digit) }
        root.add(numberPad).padBottom(24f).growX().row()

        eraseButton.onClick { eraseSelected() }
        clearButton.onClick { clearDraft() }
        root.add(
            Table().apply {
                add(eraseButton).growX().uniformX().height(ACTION_HEIGHT).padRight(8f)
                add(clearButton).growX().uniformX().height(ACTION_HEIGHT)
            },
        ).growX().padLeft(16f).padRight(16f).padBottom(16f).row()

        root.add(statusLabel).growX().padLeft(16f).padRight(16f).padBottom(16f).row()

        startButton.onClick { onStart() }
        root.add(startButton).growX().height(START_HEIGHT).padLeft(16f).padRight(16f).row()

        // The initial refresh makes the board and the disabled start button match the empty draft
        // before the first show.
        refresh()
    }

    /** Records the mode being set up and the options the room is hosted with. */
    fun open(mode: String, allowAutoNotes: Boolean, allowSpectate: Boolean = false) {
        this.mode = mode
        this.allowAutoNotes = allowAutoNotes
        this.allowSpectate = allowSpectate
    }

    private val hasSelection: Boolean get() = selectedRow >= 0 && selectedCol >= 0

    private fun selectCell(row: Int, col: Int) {
        selectedRow = row
        selectedCol = col
        refresh()
    }

    private fun enterDigit(digit: Int) {
        // Digit taps are ignored while no cell is selected; the same guard applies to erasing.
        if (!hasSelection) return
        draft.toggle(selectedRow, selectedCol, digit)
        refresh()
    }

    private fun eraseSelected() {
        if (!hasSelection) return
        draft.erase(selectedRow, selectedCol)
        refresh()
    }

    private fun clearDraft() {
        draft.clear()
        refresh()
    }

    /** Re-render the board, the validation status, and the start button from the draft. */
    private fun refresh() {
        board.setGrid(draft.toGrid())
        if (hasSelection) {
            board.setSelection(selectedRow, selectedCol)
            board.setActiveDigit(draft.valueAt(selectedRow, selectedCol))
        } else {
            // Without a selection the active digit is reset to 0.
            board.clearSelection()
            board.setActiveDigit(0)
        }
        val validation = draft.validate()
        statusLabel.setText(
            when (validation) {
                is CustomPuzzleDraft.Validation.Ready -> tr("custom.ready", draft.givenCount)
                is CustomPuzzleDraft.Validation.TooFewGivens ->
                    tr("custom.tooFew", validation.count, CustomPuzzle.MIN_GIVENS)
                is CustomPuzzleDraft.Validation.NoEmptyCells -> tr("custom.full")
                is CustomPuzzleDraft.Validation.Conflicts -> tr("custom.conflicts")
            },
        )
        // Only the Conflicts result uses the error colour; other states that are not Ready, such
        // as too few givens, keep the normal style.
        statusLabel.style = if (validation is CustomPuzzleDraft.Validation.Conflicts) {
            errorStyle
        } else {
            assets.bodyLargeStyle
        }
        setStartEnabled(validation is CustomPuzzleDraft.Validation.Ready)
    }

    /**
     * Disabling works in three ways: isDisabled switches the button style, Touchable.disabled
     * blocks input, and alpha 0.5 dims the button.
     */
    private fun setStartEnabled(enabled: Boolean) {
        startButton.isDisabled = !enabled
        startButton.touchable = if (enabled) Touchable.enabled else Touchable.disabled
        startButton.color.a = if (enabled) 1f else DISABLED_ALPHA
    }

    private fun onStart() {
        // Validation runs again here, so a start never goes ahead unless the draft is Ready at
        // that moment.
        if (draft.validate() !is CustomPuzzleDraft.Validation.Ready) return
        if (GameMode.isMultiplayer(mode)) {
            val roomScreen = game.getScreen<RoomScreen>()
            // A hosted room gets the fixed CustomPuzzle difficulty together with the draft's wire
            // form, while a solo start receives the grid itself.
            roomScreen.hostRoom(mode, CustomPuzzle.DIFFICULTY, allowAutoNotes, draft.toWire(), allowSpectate)
            game.setScreen<RoomScreen>()
        } else {
            game.startCustomGame(draft.toGrid())
        }
    }

    override fun show() {
        // The stage becomes the input processor on every show because other screens set their own.
        Gdx.input.inputProcessor = stage
        modeLabel.setText(tr("custom.hint", GameMode.label(mode), CustomPuzzle.MIN_GIVENS))
        startButton.setText(
            if (GameMode.isMultiplayer(mode)) tr("play.hostRoom") else tr("play.start"),
        )
        refresh()
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        // Padding is recomputed every frame so that the layout follows the current SafeArea insets
        // and viewport size.
        applySafeAreaPadding()
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // Passing true re-centres the camera on the resized world.
        stage.viewport.update(width, height, true)
    }

    private fun applySafeAreaPadding() {
        val viewport = stage.viewport
        background.setSize(viewport.worldWidth, viewport.worldHeight)
        // Each inset is converted from pixels to world units, and the top and bottom get an extra
        // 24-unit margin.
        root.applyTopPadding(viewport.toWorldUnits(SafeArea.topPx) + 24f)
        root.padBottom(viewport.toWorldUnits(SafeArea.bottomPx) + 24f)
        root.padLeft(viewport.toWorldUnits(SafeArea.leftPx))
        root.padRight(viewport.toWorldUnits(SafeArea.rightPx))
    }

    override fun dispose() {
        // Only the stage is disposed here; the assets come from game and are left to it.
        stage.dispose()
    }

    private companion object {
        const val ACTION_HEIGHT = 96f
        const val START_HEIGHT = 118f
        const val DISABLED_ALPHA = 0.5f
    }
}

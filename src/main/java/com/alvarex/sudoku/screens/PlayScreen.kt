/*
 * Builds the screen where a player picks a game mode and a difficulty, then starts a solo game,
 * hosts or joins a room, or opens the custom board editor. show() resets the form, refreshes prize
 * data and checks for a held room seat. selectMode() rebuilds the host options, the room-code
 * section, the difficulty grid and the action row for the chosen mode. The fields mode,
 * difficulty, allowAutoNotes, allowSpectate and seatedIn hold state that every action handler
 * reads. render() updates the connection banner and the safe-area padding on every frame, before
 * the stage acts and draws.
 */
package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.brain.Difficulty
import com.alvarex.sudoku.brain.GameMode
import com.alvarex.sudoku.brain.GameSettingsClient
import com.alvarex.sudoku.collab.ActiveRoom
import com.alvarex.sudoku.collab.RoomSeat
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.DifficultyCard
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.ModeCard
import com.alvarex.sudoku.ui.ModeIcon
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backButton
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.dismissKeyboard
import com.alvarex.sudoku.ui.iconButton
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits

import ktx.app.KtxScreen

/**
 * Prepare a Sudoku game.
 * Mode first, difficulty second, then the action.
 *
 * Every multiplayer mode routes through LoginScreen when the player isn't
 * signed in yet.
 */
class PlayScreen(private val game: MyGame) : KtxScreen {
    /**
     * A getter, so game.assets is read on every access instead of being stored once.
     */
    private val assets: Assets get() = game.assets
    /**
     * ExtendViewport keeps at least Theme.WORLD_W by Theme.WORLD_H world units visible and extends
     * one axis on other aspect ratios; resize() updates it with the camera centred.
     */
    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    private val root = Table().apply { setFillParent(true) }

    /**
     * Holds a GameMode.PLAY_CHOICES value; handlers compare it against the literals "join" and
     * "competitive".
     */
    private var mode = "solo"
    private var difficulty = Difficulty.DEFAULT
    /**
     * Survives mode switches, because buildHostOptions() and compactToggle() set each new toggle's
     * state from it.
     */
    private var allowAutoNotes = false
    /**
     * Only takes effect for competitive rooms; onPrimaryAction() and openCustomEditor() both mask
     * it with mode == "competitive".
     */
    private var allowSpectate = false
    private val modeDescription = Label("", assets.bodyLargeStyle)
    private val modeRow = Table()
    /**
     * Keyed by mode value, so selectMode() can highlight the one card that matches.
     */
    private val modeCards = mutableMapOf<String, ModeCard>()
    private val cardsGrid = Table()
    /**
     * Keyed by difficulty tier. It is emptied in join mode, which leaves selectDifficulty() and
     * refreshPrizes() with nothing to update, and selectMode() treats an empty map as the signal
     * to rebuild the grid.
     */
    private val cards = mutableMapOf<String, DifficultyCard>()
    /**
     * Assigned again each time host options are built, so it always refers to the toggle that is
     * currently shown.
     */
    private lateinit var autoNotesToggle: ImageTextButton
    private val hostOptions = Table()
    private val roomSection = Table()
    private val codeField = TextField("", assets.textFieldStyle).apply { messageText = tr("play.roomCode") }
    private val primaryAction = TextButton("", assets.primaryButtonLarge)
    // Custom-board entry, placed in buildActionRow() beside the primary
    // action; hidden for join.
    private val customAction = TextButton(tr("play.custom"), assets.secondaryButton)
    // Holds the primary/custom actions, or a continue/leave notice while
    // this player still holds a room seat.
    private val actionRow = Table()
    private val formError = Label("", assets.bodyLargeStyle).apply { setWrap(true) }
    private val connectionBanner = ConnectionBanner(assets).apply { onRetry = { ConnectionStatus.retry() } }
    /**
     * Non-null while the player still holds a room seat; refreshSeat() sets it asynchronously, and
     * the action handlers refuse to run while it is set.
     */
    private var seatedIn: ActiveRoom? = null

    override fun show() {
        Gdx.input.inputProcessor = stage
        formError.setText("")
        codeField.setText("")
        // The callback applies fresh cup values once the settings refresh finishes; the direct
        // call below applies whatever cupsFor returns right now.
        GameSettingsClient.refresh { refreshPrizes() }
        refreshPrizes()
        refreshSeat()
    }

    /**
     * Checks whether this player still holds a room seat and, if so, swaps
     * the primary/custom action row for a continue/leave choice targeting
     * that room. A failed lookup is treated as holding no seat.
     */
    private fun refreshSeat() {
        // When signed out, a stale seat is dropped without a network call, and the row is rebuilt
        // only if a seat was actually being shown.
        if (!AuthService.isLoggedIn) {
            if (seatedIn != null) {
                seatedIn = null
                buildActionRow(isJoin = mode == "join")
            }
            return
        }
        // The mode is read when the lookup finishes, so a mode change made while the lookup is
        // pending still yields the right action row.
        gdxLaunch {
            val found = try {
                RoomSeat.active()
            } catch (e: Exception) {
                Gdx.app.debug("PlayScreen", "Couldn't check for a held seat", e)
                null
            }
            seatedIn = found
            buildActionRow(isJoin = mode == "join")
        }
    }

    /**
     * Shows a confirmation dialog; RoomSeat.leave() runs only if the player confirms.
     */
    private fun confirmLeaveSeat(code: String) {
        GameDialogs.showConfirm(
            stage, assets, tr("room.leaveTitle"), tr("room.leaveMessage", code),
            tr("room.leave"),
        ) {
            gdxLaunch {
                try {
                    RoomSeat.leave()
                    ConnectionStatus.clear()
                } catch (_: NotAuthenticatedException) {
                    ConnectionStatus.clear()
                } catch (e: Exception) {
                    Gdx.app.error("PlayScreen", "Couldn't leave room $code", e)
                    formError.setText(tr("connection.unreachable"))
                } finally {
                    // Runs after success and after failure alike, re-querying the seat so the row
                    // matches the server's state.
                    refreshSeat()
                }
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field above
     * already exists here. The order of the root.add calls fixes the vertical layout, and the
     * sub-tables stay empty until selectMode() fills them.
     */
    init {
        stage.addActor(background)
        stage.addActor(root)
        stage.addActor(connectionBanner)

        // This padding is only a starting value; applySafeAreaPadding() overwrites every side on
        // each frame.
        root.top().pad(24f)

        root.add(Table().apply {
            val back = backButton(assets)
            back.onClick { game.setScreen<WelcomeScreen>() }
            add(back).size(96f).left()
            add(Label(tr("play.title"), assets.titleLargeStyle)).expandX().center()
            // An empty 96-wide cell mirrors the back button, so the expanded title cell sits
            // centred.
            add().width(96f)
        }).growX().padBottom(24f).row()

        buildModeRow()
        root.add(modeRow).growX().padBottom(8f).row()
        modeDescription.setWrap(true)
        root.add(modeDescription).growX().padBottom(16f).row()
        buildCards()
        // Negative padding pulls the grid 14 units outward at the top, left and right.
        root.add(cardsGrid).growX().padTop(-14f).padBottom(10f).padLeft(-14f).padRight(-14f).row()
        root.add(hostOptions).growX().padBottom(16f).row()
        root.add(roomSection).growX().padBottom(24f).row()

        primaryAction.onClick { onPrimaryAction() }
        customAction.onClick { openCustomEditor() }
        root.add(actionRow).growX().row()
        root.add(formError).growX().padTop(16f).row()

        // Fills the initial "solo" state: description, difficulty grid, action row and button
        // label.
        selectMode(mode)
    }

    private fun buildModeRow() {
        modeRow.clearChildren()
        modeCards.clear()
        // The outer edges get no padding and adjacent cards get 4 each, so the gap between
        // neighbours is 8; uniform() gives every card the same width.
        GameMode.PLAY_CHOICES.forEachIndexed { index, value ->
            val card = ModeCard(assets, GameMode.label(value), iconFor(value))
            card.onTapped = { selectMode(value) }
            modeCards[value] = card
            modeRow.add(card)
                .growX()
                .uniform()
                .height(MODE_CARD_HEIGHT)
                .padLeft(if (index == 0) 0f else 4f)
                .padRight(if (index == GameMode.PLAY_CHOICES.lastIndex) 0f else 4f)
        }
    }

    /**
     * Any value without its own case, including "solo", falls back to the solo icon.
     */
    private fun iconFor(mode: String) = when (mode) {
        "collab" -> ModeIcon.COOP
        "competitive" -> ModeIcon.COMPETE
        "join" -> ModeIcon.JOIN
        else -> ModeIcon.SOLO
    }

    private fun buildCards() {
        cardsGrid.clearChildren()
        cards.clear()
        // A row break follows each odd index, so tiers 0 and 1 share the first row, 2 and 3 the
        // second, and so on.
        Difficulty.ALL.forEachIndexed { index, tier ->
            val card = DifficultyCard(assets, Difficulty.label(tier), index)
            card.onTapped = { selectDifficulty(tier) }
            cards[tier] = card
            cardsGrid.add(card).growX().uniform().height(CARD_CELL_HEIGHT)
            if ((index % 2) == 1) cardsGrid.row()
        }
    }

    /**
     * Rebuilt per mode: competitive gets the compact auto-notes/live-view
     * pair, other multiplayer modes a single auto-notes toggle.
     */
    private fun buildHostOptions() {
        hostOptions.clearChildren()
        if (mode == "competitive") {
            buildCompactHostOptions()
            return
        }
        hostOptions.add(Table().apply {
            add(Label(tr("play.allowAutoNotes"), assets.bodyLargeStyle)).left().expandX()
            // The initial label and checked state come from allowAutoNotes, so a choice made under
            // another mode carries over.
            autoNotesToggle = ImageTextButton(if (allowAutoNotes) tr("common.on") else tr("common.off"), assets.iconButtonStyle(assets.toggleButtonLarge, assets.iconAutoNotes)).apply { isChecked = allowAutoNotes }
            autoNotesToggle.onClick {
                allowAutoNotes = !allowAutoNotes
                autoNotesToggle.isChecked = allowAutoNotes
                autoNotesToggle.setText(if (allowAutoNotes) tr("common.on") else tr("common.off"))
            }
            add(autoNotesToggle).width(220f).height(96f)
        }).growX()
    }

    private fun buildCompactHostOptions() {
        // The getter and setter lambdas let one builder serve both flags without knowing which
        // field it changes.
        autoNotesToggle = compactToggle(tr("play.autoNotesOption"), assets.iconAutoNotes, { allowAutoNotes }) { allowAutoNotes = it }
        val spectateToggle = compactToggle(tr("play.liveViewOption"), assets.iconEye, { allowSpectate }) { allowSpectate = it }
        hostOptions.add(autoNotesToggle).growX().uniformX().height(96f).padRight(4f)
        hostOptions.add(spectateToggle).growX().uniformX().height(96f).padLeft(4f)
    }

    private fun compactToggleText(label: String, isOn: () -> Boolean): String =
        tr("play.optionState", label, if (isOn()) tr("common.on") else tr("common.off"))

    private fun compactToggle(
        label: String,
        icon: com.badlogic.gdx.scenes.scene2d.utils.Drawable,
        isOn: () -> Boolean,
        setOn: (Boolean) -> Unit,
    ): ImageTextButton = ImageTextButton(
        compactToggleText(label, isOn),
        assets.iconButtonStyle(assets.toggleButton, icon),
    ).apply {
        isChecked = isOn()
        onClick {
            // The flag is flipped through the setter and then read back, so the checked state and
            // the label both follow the stored value.
            setOn(!isOn())
            isChecked = isOn()
            setText(compactToggleText(label, isOn))
        }
    }

    private fun buildRoomSection() {
        roomSection.clearChildren()
        roomSection.add(Label(tr("play.roomCode"), assets.bodyLargeStyle)).left().padBottom(8f).row()
        roomSection.add(codeField).growX().height(96f)
    }

    private fun selectMode(value: String) {
        mode = value
        formError.setText("")
        modeDescription.setText(GameMode.description(value))
        modeCards.forEach { (key, card) ->
            card.setSelected(key == value)
        }

        val isJoin = value == "join"
        // The room-code field exists only in join mode; every other mode clears the section.
        if (isJoin) buildRoomSection() else roomSection.clearChildren()
        buildActionRow(isJoin)
        if (GameMode.isMultiplayer(value)) buildHostOptions() else hostOptions.clearChildren()
        // Join mode has no difficulty choice, so the grid is removed; returning to any other mode
        // rebuilds it because the map is empty.
        if (isJoin) {
            cardsGrid.clearChildren()
            cards.clear()
        } else if (cards.isEmpty()) {
            buildCards()
        }

        primaryAction.setText(
            when {
                isJoin -> tr("play.joinRoom")
                GameMode.isMultiplayer(value) -> tr("play.hostRoom")
                else -> tr("play.start")
            }
        )
        // Must come after any card rebuild so the new cards get their cups.
        refreshPrizes()
        selectDifficulty(difficulty) // refresh the highlight/fade for the current cards
    }

    private fun selectDifficulty(tier: String) {
        difficulty = tier
        cards.forEach { (key, card) ->
            card.setSelected(key == tier)
            // The selected card stays fully opaque, and all others fade to UNSELECTED_ALPHA.
            card.color.a = if (key == tier) 1f else UNSELECTED_ALPHA
        }
    }

    private fun refreshPrizes() {
        val isMultiplayer = GameMode.isMultiplayer(mode)
        cards.forEach { (key, card) ->
            card.setCups(if (isMultiplayer) GameSettingsClient.cupsFor(key) else null)
        }
    }

    private fun onPrimaryAction() {
        if (seatedIn != null) return // surfaced via the continue/leave row instead
        // Join needs a code, solo starts at once, and the remaining modes host a room.
        if (mode == "join") {
            joinRoom()
        } else if (!GameMode.isMultiplayer(mode)) {
            game.startGame(difficulty)
        } else {
            if (!requireAccount()) return // needs a player identity to host
            // The keyboard is dismissed before leaving the screen, so it does not stay open over
            // the room screen.
            dismissKeyboard(stage)
            (game.getScreen<RoomScreen>()).hostRoom(
                mode, difficulty,
                allowAutoNotes,
                // Spectating applies to competitive rooms only.
                allowSpectate = mode == "competitive" && allowSpectate,
            )
            // hostRoom() is called on the room screen before it is shown, so the request is
            // already set up when that screen appears.
            game.setScreen<RoomScreen>()
        }
    }

    /**
     * Rebuilt per mode/seat state. With a seat held, the normal
     * primary/custom pair gives way to a continue/leave row that targets
     * that exact room.
     */
    private fun buildActionRow(isJoin: Boolean) {
        actionRow.clearChildren()
        // Returns from buildActionRow itself once the seat notice is built, so the normal action
        // buttons are never added beside it.
        seatedIn?.let { buildSeatNotice(it); return }
        actionRow.add(primaryAction).growX().height(118f)
        if (!isJoin) {
            // Join mode has no custom board, so only the primary button spans the row.
            actionRow.add(customAction).width(260f).height(118f).padLeft(16f)
        }
    }

    private fun buildSeatNotice(seat: ActiveRoom) {
        val message = Label(tr("play.stillInRoom", seat.code), assets.bodyLargeStyle)
        message.setWrap(true)
        val continueButton = TextButton(tr("play.continueRoom"), assets.primaryButtonLarge)
        // Continue rejoins the exact room held by the seat, using its code rather than the text
        // field.
        continueButton.onClick {
            game.getScreen<RoomScreen>().joinRoom(seat.code)
            game.setScreen<RoomScreen>()
        }
        val leaveButton = assets.iconButton(assets.iconLeave, 52f)
        leaveButton.onClick { confirmLeaveSeat(seat.code) }
        actionRow.add(message).colspan(2).growX().padBottom(16f).row()
        actionRow.add(continueButton).growX().height(118f)
        actionRow.add(leaveButton).width(118f).height(118f).padLeft(16f)
    }

    private fun openCustomEditor() {
        if (seatedIn != null) return // surfaced via the continue/leave row instead
        // Only multiplayer custom boards need an account; solo custom boards open without one.
        if (GameMode.isMultiplayer(mode) && !requireAccount()) return
        formError.setText("")
        game.getScreen<CustomPuzzleScreen>().open(mode, allowAutoNotes, mode == "competitive" && allowSpectate)
        game.setScreen<CustomPuzzleScreen>()
    }

    private fun joinRoom() {
        // Input is normalised; for example " ab12 " becomes "AB12".
        val code = codeField.text.trim().uppercase()
        if (code.isEmpty()) {
            formError.setText(tr("play.enterCode"))
            return
        }
        // The empty-code check runs first, so a signed-out player with no code sees the prompt
        // instead of being sent to login.
        if (!requireAccount()) return // needs a player identity to join a room
        formError.setText("")
        dismissKeyboard(stage)
        game.getScreen<RoomScreen>().joinRoom(code)
        game.setScreen<RoomScreen>()
    }

    /** Returns true when signed in; otherwise switches to LoginScreen. */
    private fun requireAccount(): Boolean {
        if (AuthService.isLoggedIn) return true
        game.setScreen<LoginScreen>()
        return false
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        connectionBanner.setStatus(ConnectionStatus.message, ConnectionStatus.isRetrying)
        // Recomputed on every frame, so changes to the safe-area insets or the banner's height
        // take effect without a resize.
        applySafeAreaPadding()
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        stage.viewport.update(width, height, true)
    }

    private fun applySafeAreaPadding() {
        val vp = stage.viewport
        background.setSize(vp.worldWidth, vp.worldHeight)
        // The top padding stacks the inset, a 24-unit margin and the banner's reserved height; for
        // example, an inset of 30 world units with no banner gives 54.
        root.applyTopPadding(vp.toWorldUnits(SafeArea.topPx) + 24f + connectionBanner.reservedHeight())
        root.padBottom(vp.toWorldUnits(SafeArea.bottomPx) + 24f)
        root.padLeft(vp.toWorldUnits(SafeArea.leftPx) + 24f)
        root.padRight(vp.toWorldUnits(SafeArea.rightPx) + 24f)
    }

    override fun dispose() {
        // Disposing the stage releases its batch; the assets belong to the game object and are
        // left alone.
        stage.dispose()
    }

    private companion object {
        const val CARDS_PER_ROW = 2
        const val CARD_HEIGHT = 248f
        /**
         * 276 equals CARD_HEIGHT 248 plus the 28-unit gap.
         */
        const val CARD_CELL_HEIGHT = 276f // card height plus a 28-unit vertical gap
        const val MODE_CARD_HEIGHT = 144f
        const val UNSELECTED_ALPHA = 0.75f
    }
}

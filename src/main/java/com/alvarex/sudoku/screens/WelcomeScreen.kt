package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Cell
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthApiClient
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.collab.ActiveRoom
import com.alvarex.sudoku.collab.RoomSeat
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.screens.game.formatClock
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.LoadingOverlay
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.UserAvatar
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.iconButton
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits
import ktx.app.KtxScreen

/**
 * Landing screen:
 *  - title + tagline + Play / How to play / Settings; the version footer at the bottom
 *  - top-right: the signed-in-account chip (avatar + name, entry to Settings), or a
 *    "Sign in" button for guests
 *  - when the signed-in account holds a room seat, a "Continue" panel appears on top of
 *    Play (one tap → `RoomScreen`, plus a separate "Leave" button that asks first)
 */
class WelcomeScreen(private val game: MyGame) : KtxScreen {
    private val assets: Assets get() = game.assets
    /**
     * The world is at least 720×1280. On other aspect ratios one axis grows, so
     * worldWidth/worldHeight can exceed these values.
     */
    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    private val root = Table().apply { setFillParent(true) }
    private val accountChip = Table()

    /**
     * Covers the whole screen while the profile refresh or a seat leave is in flight,
     * so user input can't race with it.
     */
    private val loadingOverlay = LoadingOverlay(assets)

    /** Slot for an active-room "Continue" panel; empty when there is none. */
    private val continueSlot = Table()
    private val playButton: TextButton =
        TextButton(tr("welcome.play"), assets.primaryButtonLarge)
    /**
     * The cell holding [continueSlot] in [root]; its bottom padding opens a gap below
     * the "Continue" panel only while the panel shows.
     */
    private var continueCell: Cell<Table>? = null

    /** Wall-clock deadline in ms of the room being continued; 0 = no limit. */
    private var continueDeadline: Long = 0L

    /** Time left of the continued room; only shown when the room has a limit. */
    private val continueTimeLabel = Label("", assets.bodyStyle)

    /** Slim status banner for lost connectivity. */
    private val connectionBanner = ConnectionBanner(assets).also {
        it.onRetry = { ConnectionStatus.retry() }
    }

    init {
        stage.addActor(background)
        stage.addActor(root)
        // The chip must end up TOP-RIGHT - added after root it renders above the table
        // regardless of where its cell lands.
        stage.addActor(accountChip)
        // Added after the chip and root so it draws over them and takes their touches while shown.
        stage.addActor(loadingOverlay)
        // Added last so the banner draws above everything, the loading overlay included.
        stage.addActor(connectionBanner)

        root.top()
        root.add(Label(tr("welcome.title"), assets.titleLargeStyle)).padBottom(16f).row()
        root.add(Label(tr("welcome.tagline"), assets.bodyLargeStyle)).padBottom(64f * 1.4f).row()

        // The cell is kept so showContinueRoom can change its bottom padding later.
        continueCell = root.add(continueSlot)
        root.row()

        playButton.onClick {
            // Guard: Play does nothing while the continue panel has it disabled.
            if (!playButton.isDisabled) game.setScreen<PlayScreen>()
        }
        root.add(playButton).width(480f).height(136f).padBottom(24f).row()
        val howToPlay = secondary(tr("welcome.howToPlay")) {
            GameDialogs.showAlert(stage, assets, tr("welcome.howToPlayRules"), tr("welcome.howToPlay"))
        }
        root.add(howToPlay).width(480f).height(112f).padBottom(16f).row()
        root.add(
            TextButton(tr("welcome.settings"), assets.secondaryButtonLarge).also {
                it.onClick { game.openSettings(MyGame.SettingsOrigin.WELCOME) }
            },
        ).width(480f).height(112f)
        root.row()
        // expand() gives this last row all leftover height and bottom() pins the label to its
        // foot, while the rows above stay packed at the top because of root.top().
        root.add(Label(tr("welcome.version", MyGame.VERSION), assets.bodyStyle))
            .expand().bottom().padBottom(24f)

        rebuildAccountChip()
    }

    /** (Re)builds the top-right account area from [AuthService]'s current profile. */
    private fun rebuildAccountChip() {
        // Cleared first because this runs from init, every show() and every refreshSession().
        // Without it, chips would pile up.
        accountChip.clearChildren()
        val profile = AuthService.profile
        // A loaded profile wins over the bare session check. The generic chip is used only while
        // logged in with no profile yet.
        when {
            profile != null -> {
                val avatar = UserAvatar(assets).apply { setAvatar(profile.avatarId) }
                val chip = Table().apply {
                    touchable = Touchable.enabled
                    add(avatar).size(76f, 76f).padRight(8f)
                    add(Label(profile.displayName, assets.bodyLargeStrongStyle))
                }
                chip.onClick { game.openSettings(MyGame.SettingsOrigin.WELCOME) }
                accountChip.add(chip)
            }
            AuthService.isLoggedIn -> {
                // Session restored, profile unknown for now: a generic account chip
                // until the profile is loaded (refreshSession() rebuilds the chip then).
                val chip = TextButton(tr("welcome.account"), assets.secondaryButtonLarge)
                chip.onClick { game.openSettings(MyGame.SettingsOrigin.WELCOME) }
                accountChip.add(chip).size(210f, 84f)
            }
            else -> {
                val signIn = TextButton(tr("common.signIn"), assets.secondaryButtonLarge)
                signIn.onClick { game.setScreen<LoginScreen>() }
                accountChip.add(signIn).size(210f, 84f)
            }
        }
        // Sized now so its width/height are known when it is positioned.
        accountChip.pack()
    }

    /**
     * Reloads the profile of the signed-in account and applies it. A dead session is
     * signed out; an unreachable server keeps the session and surfaces the retry banner.
     */
    fun refreshSession() {
        if (!AuthService.isLoggedIn) {
            // Starting fresh: wipe any banner a previous session left behind.
            ConnectionStatus.clear()
            return
        }
        loadingOverlay.show()
        gdxLaunch {
            try {
                val profile = AuthService.authenticated {
                    AuthApiClient.fetchProfile(it)
                }
                ConnectionStatus.clear()
                AuthService.applyProfile(profile)
            } catch (e: NotAuthenticatedException) {
                // The session is dead: sign out.
                ConnectionStatus.clear()
                AuthService.logout()
            } catch (e: Exception) {
                Gdx.app.error("WelcomeScreen", "Couldn't load the profile; keeping the session", e)
                ConnectionStatus.reportUnreachable(
                    tr("welcome.serverUnreachable"),
                ) { refreshSession() }
            } finally {
                // Runs on every outcome. After success the chip shows the new profile, after
                // logout the Sign in button, and after a failure the generic account chip.
                loadingOverlay.hide()
                rebuildAccountChip()
            }
        }
    }

    /**
     * Checks whether the signed-in account holds an active room seat and switches the
     * "Continue" panel accordingly. A failed check falls back to the plain welcome screen.
     * Guests (no session) always get the plain welcome screen.
     */
    private fun refreshActiveRoom() {
        if (!AuthService.isLoggedIn) {
            showContinueRoom(null)
            return
        }
        gdxLaunch {
            try {
                showContinueRoom(RoomSeat.active())
            } catch (e: Exception) {
                Gdx.app.debug("WelcomeScreen", "Couldn't check for an active room", e)
                showContinueRoom(null)
            }
        }
    }

    private fun showContinueRoom(room: ActiveRoom?) {
        continueSlot.clearChildren()
        // Cleared before any early return so the per-frame countdown stops whenever the panel is
        // hidden or rebuilt. Because of this, calling this from tickContinueCountdown happens
        // once, not every frame.
        continueDeadline = 0L
        // Starting new games is blocked while a seat is held, so Play is disabled
        // whenever the Continue panel shows.
        setPlayEnabled(room == null)
        if (room == null) {
            // No active room to continue - keep Play right up against the centered group.
            continueCell?.padBottom(0f)
            return
        }
        val continueButton = Button(assets.primaryButtonLarge).apply {
            add(Label(tr("play.continueRoom"), assets.buttonLargeOnPrimaryStyle)).row()
            add(Label(tr("game.roomCode", room.code), assets.bodyLargeOnPrimaryStyle))
        }
        continueButton.onClick {
            game.getScreen<RoomScreen>().joinRoom(room.code)
            game.setScreen<RoomScreen>()
        }
        // Leaving is an explicit tap + confirmation, separate from "Continue".
        val leave = assets.iconButton(assets.iconLeave, LEAVE_ICON_SIZE)
        leave.onClick { confirmLeaveSeat(room.code) }
        continueSlot.add(Table().apply {
            add(continueButton).width(352f).height(136f).padRight(16f)
            add(leave).width(LEAVE_BUTTON_WIDTH).height(136f)
        }).row()
        room.secondsRemaining?.let {
            // Seconds become an absolute wall-clock deadline, e.g. 90 s at 1,000,000 ms gives
            // 1,090,000. A null secondsRemaining leaves the deadline at 0, so no countdown runs.
            continueDeadline = System.currentTimeMillis() + it * 1000L
            continueTimeLabel.setText(tr("welcome.continueRoomTimeLeft", formatClock(it.toFloat())))
            continueSlot.add(continueTimeLabel).padTop(8f).row()
        }
        continueCell?.padBottom(24f)
    }

    /**
     * Enables/disables the Play button - used to lock it out while the current account
     * holds a room seat (see [showContinueRoom]). Disabled, it ignores touches and is
     * drawn at 50% alpha.
     */
    private fun setPlayEnabled(enabled: Boolean) {
        playButton.isDisabled = !enabled
        // The isDisabled flag alone doesn't stop listeners added with onClick. Touchable.disabled
        // keeps touches from reaching the button at all.
        playButton.touchable = if (enabled) Touchable.enabled else Touchable.disabled
        // Only alpha changes, on the button's own color, so re-enabling restores full opacity.
        playButton.color.a = if (enabled) 1f else 0.5f
    }

    /**
     * Asks for confirmation, then leaves the held room seat. Network failures feed the
     * shared retry banner; either way the Continue panel is rechecked afterwards.
     */
    private fun confirmLeaveSeat(code: String) {
        GameDialogs.showConfirm(
            stage = stage,
            assets = assets,
            title = tr("room.leaveTitle"),
            message = tr("room.leaveMessage", code),
            confirmLabel = tr("room.leave"),
            onConfirm = {
                loadingOverlay.show()
                gdxLaunch {
                    try {
                        RoomSeat.leave()
                        ConnectionStatus.clear()
                    } catch (e: NotAuthenticatedException) {
                        // The panel is refreshed below.
                        ConnectionStatus.clear()
                    } catch (e: Exception) {
                        Gdx.app.error("WelcomeScreen", "Couldn't leave room $code", e)
                        ConnectionStatus.reportUnreachable(
                            tr("connection.unreachable"),
                        ) { confirmLeaveSeat(code) }
                    } finally {
                        loadingOverlay.hide()
                        // Runs after the overlay is hidden. A seat that was really left makes the
                        // panel disappear, and a failed leave keeps it. This check shows no
                        // overlay of its own.
                        refreshActiveRoom()
                    }
                }
            },
        )
    }

    /** Updates the Continue countdown; called every frame. */
    private fun tickContinueCountdown() {
        val deadline = continueDeadline
        if (deadline == 0L) return
        // Integer division truncates, so 59,400 ms left shows as 59 s, and anything under 1,000 ms
        // gives 0, which drops the panel up to a second before the deadline.
        val remaining = ((deadline - System.currentTimeMillis()) / 1000L).toInt()
        // Once the room's time is up, drop the Continue panel.
        if (remaining <= 0) showContinueRoom(null)
        else continueTimeLabel.setText(tr("welcome.continueRoomTimeLeft", formatClock(remaining.toFloat())))
    }

    private fun secondary(text: String, action: () -> Unit): TextButton =
        TextButton(text, assets.secondaryButtonLarge).also { it.onClick(action) }

    override fun show() {
        Gdx.input.inputProcessor = stage
        rebuildAccountChip()
        refreshActiveRoom()  // check whether a "Continue" room should be offered
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        // Polled every frame because ConnectionStatus is changed by the background calls above.
        connectionBanner.setStatus(
            ConnectionStatus.message,
            ConnectionStatus.isRetrying,
        )
        // Recomputed every frame because the banner's reserved height can change without a resize.
        applySafeAreaPadding()
        tickContinueCountdown()
        stage.act(delta)
        stage.draw()
    }

    /**
     * centerCamera = true keeps world (0,0) at the bottom-left, which the absolute positions of
     * the background and chip rely on.
     */
    override fun resize(width: Int, height: Int) = stage.viewport.update(width, height, true)

    private fun applySafeAreaPadding() {
        val viewport = stage.viewport
        // Stretch the backdrop to however wide/tall the current world is - position
        // stays (0,0) from Image's default.
        background.setSize(viewport.worldWidth, viewport.worldHeight)
        val bannerHeightWorld = connectionBanner.reservedHeight()
        root.applyTopPadding(
            viewport.toWorldUnits(SafeArea.topPx) + 32f * 3.2f + bannerHeightWorld,
        )
        root.padBottom(viewport.toWorldUnits(SafeArea.bottomPx))
        root.padLeft(viewport.toWorldUnits(SafeArea.leftPx))
        root.padRight(viewport.toWorldUnits(SafeArea.rightPx))
        // Below the top inset (+ connection banner) so it isn't flush against the
        // screen's rounded corners / hidden behind the status or cutout.
        accountChip.setPosition(
            viewport.worldWidth - accountChip.width - 24f - viewport.toWorldUnits(SafeArea.rightPx),
            viewport.worldHeight - accountChip.height - 24f - viewport.toWorldUnits(SafeArea.topPx) - bannerHeightWorld,
        )
    }

    override fun dispose() {
        stage.dispose()
    }

    private companion object {
        const val LEAVE_BUTTON_WIDTH = 112f
        const val LEAVE_ICON_SIZE = 52f
    }
}

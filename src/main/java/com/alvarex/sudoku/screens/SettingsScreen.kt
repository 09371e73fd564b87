/*
 * Builds a libGDX settings screen on a Stage: a fixed header (back button, title, tab bar,
 * divider) above a scroll pane whose inner `content` table is emptied and refilled by
 * `rebuildContent` for the tab named by `selectedTab`. Appearance and sound controls forward each
 * pick straight to `game`'s apply methods. Account edits and logout run through `gdxLaunch`, with
 * `loadingOverlay` shown before and hidden after. `saveProfile` also records reachability in
 * `ConnectionStatus`, which `render` reads every frame to drive the banner and the top padding.
 */
package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthApiClient
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.auth.ServerUnreachableException
import com.alvarex.sudoku.i18n.Strings
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.Audio
import com.alvarex.sudoku.ui.Brightness
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.LoadingOverlay
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.SegmentedTabs
import com.alvarex.sudoku.ui.SettingsComponents
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.Toast
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backButton
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits
import ktx.app.KtxScreen

/**
 * Settings as three tabs — Appearance, Sound, Account — switched by a SegmentedTabs bar.
 * The Sound tab holds an on/off music toggle and a music-volume slider that is disabled
 * while the music is muted.
 */
class SettingsScreen(private val game: MyGame) : KtxScreen {

    /**
     * A getter, so every access reads `game.assets` again rather than keeping its own copy.
     */
    private val assets: Assets get() = game.assets
    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    // Page column fills the viewport.
    private val root = Table().apply { setFillParent(true) }
    /**
     * Only this table is swapped on tab changes; `top()` keeps a short section pinned to the top
     * of the scroll pane instead of centred.
     */
    private val content = Table().apply { top() }
    internal val loadingOverlay = LoadingOverlay(assets)
    internal val toast = Toast(assets)
    private val connectionBanner = ConnectionBanner(assets).apply {
        onRetry = { ConnectionStatus.retry() }
    }
    /**
     * Holds one of the companion's tab keys. It is passed to SegmentedTabs as the initial
     * selection and updated by its `onSelected` handler.
     */
    private var selectedTab = TAB_APPEARANCE

    /** Rebuild the sectioned content for the active tab; unknown keys fall back to Appearance. */
    internal fun rebuildContent() {
        // Clearing first guarantees exactly one section is present after each rebuild, however
        // many times it is called.
        content.clearChildren()
        when (selectedTab) {
            TAB_ACCOUNT -> content.add(accountSection()).growX().row()
            TAB_SOUND -> content.add(soundSection()).growX().row()
            else -> content.add(appearanceSection()).growX().row()
        }
    }

    /** Sound: an on/off music switch and a music-volume slider that is disabled when off. */
    private fun soundSection(): Table = SettingsComponents.section(
        assets, tr("settings.tabSound"), listOf(
            SettingsComponents.optionGroup(
                assets,
                tr("settings.music"),
                SettingsComponents.radioList(
                    assets,
                    listOf(tr("settings.musicOn"), tr("settings.musicOff")),
                    if (Audio.musicMuted) 1 else 0,
                ) { index ->
                    game.applyMusicMuted(index == 1)   // 1 ("off") → muted
                    // Rebuilding recreates the volume slider, whose enabled flag is read from
                    // `Audio.musicMuted` only when the slider is constructed.
                    rebuildContent()
                },
                tr("settings.musicCaption"),
            ),
            SettingsComponents.optionGroup(
                assets,
                tr("settings.musicVolume"),
                SettingsComponents.percentSlider(
                    assets, Audio.musicVolume, !Audio.musicMuted,
                ) { percent, dimmed ->
                    game.applyMusicVolume(percent, !dimmed)
                },
            ),
        ),
    )

    private fun appearanceSection(): Table = SettingsComponents.section(
        assets, tr("settings.tabAppearance"), listOf(
            // Color theme swatches.
            SettingsComponents.optionGroup(
                assets,
                tr("settings.colorTheme"),
                SettingsComponents.themeSwatchRow(assets, Theme.currentName()) {
                    game.applyTheme(it)
                },
                tr("settings.colorThemeCaption"),
            ),
            // Highlight color swatches.
            SettingsComponents.optionGroup(
                assets,
                tr("settings.highlightColor"),
                SettingsComponents.highlightSwatchRow(assets, Theme.currentHighlight()) {
                    game.applyHighlight(it)
                },
                tr("settings.highlightColorCaption"),
            ),
            // Brightness — one radio option per level; an unknown current level selects the first.
            run {
                // Radio indexes map back through this same list, so labels and the applied entry
                // share one order.
                val levels = Brightness.entries.toList()
                SettingsComponents.optionGroup(
                    assets,
                    tr("settings.brightness"),
                    SettingsComponents.radioList(
                        assets,
                        levels.map { it.label },
                        levels.indexOf(Theme.currentBrightness()).coerceAtLeast(0),
                    ) { index ->
                        game.applyBrightness(levels[index])
                    },
                    tr("settings.brightnessCaption"),
                )
            },
            // Language swatches.
            SettingsComponents.optionGroup(
                assets,
                tr("settings.language"),
                SettingsComponents.languageSwatchRow(assets, Strings.current) {
                    game.applyLanguage(it)
                },
                tr("settings.languageCaption"),
            ),
        ),
    )

    private fun accountSection(): Table {
        val profile = AuthService.profile
        // The sign-in prompt is shown if either the profile is missing or the service reports not
        // logged in.
        return if (profile == null || !AuthService.isLoggedIn) {
            SettingsComponents.section(
                assets, tr("settings.tabAccount"), listOf(
                    SettingsComponents.optionGroup(
                        assets,
                        tr("settings.tabAccount"),
                        TextButton(tr("common.signIn"), assets.secondaryButton).also {
                            it.onClick {
                                game.setScreen(LoginScreen::class.java)
                            }
                        },
                        tr("settings.signInPrompt"),
                    ),
                ),
            )
        } else {
            // Prefilled with the stored display name; edits stay local until Save is pressed.
            val nameField = TextField(profile.displayName, assets.textFieldStyle)
            val saveName = TextButton(tr("common.save"), assets.secondaryButton).also {
                it.onClick {
                    // Surrounding whitespace is dropped, so "  abc  " is saved as "abc", and a
                    // blank or all-space entry sends nothing.
                    val name = nameField.text.trim()
                    // No rebuild is requested, so the field keeps what the user typed after a
                    // successful save.
                    if (name.isNotEmpty()) saveProfile(displayName = name)
                }
            }
            val nameRow = Table().apply {
                add(nameField).growX().height(84f).padRight(16f)
                add(saveName).size(140f, 84f)
            }
            SettingsComponents.section(
                assets, tr("settings.tabAccount"), listOf(
                    SettingsComponents.optionGroup(
                        assets,
                        tr("settings.displayName"),
                        nameRow,
                    ),
                    // Avatar — a swatch row that saves on pick and rebuilds on success.
                    SettingsComponents.optionGroup(
                        assets,
                        tr("settings.avatar"),
                        SettingsComponents.avatarSwatchRow(assets, profile.avatarId) { id ->
                            saveProfile(avatarId = id, rebuildOnSuccess = true)
                        },
                    ),
                    // Log out, titled with the signed-in email.
                    SettingsComponents.optionGroup(
                        assets,
                        tr("settings.signedInAs", profile.email),
                        TextButton(tr("settings.logOut"), assets.secondaryButton).also {
                            it.onClick {
                                // The overlay covers the screen while logout runs; the rebuild
                                // afterwards lets `accountSection` re-read AuthService and choose
                                // its branch again.
                                loadingOverlay.show()
                                gdxLaunch {
                                    AuthService.logout()
                                    loadingOverlay.hide()
                                    rebuildContent()
                                }
                            }
                        },
                    ),
                ),
            )
        }
    }

    /**
     * Persist an edited display name and/or avatar, re-applying the saved profile from the
     * server's response. When [rebuildOnSuccess], the content is rebuilt after a successful save.
     */
    internal fun saveProfile(
        displayName: String? = null,
        avatarId: String? = null,
        rebuildOnSuccess: Boolean = false,
    ) {
        // Shown before the coroutine starts; the `finally` below hides it on success and on every
        // caught failure.
        loadingOverlay.show()
        gdxLaunch {
            try {
                // `authenticated` supplies the token to the block, and the block's result is the
                // profile the server returned.
                val updated = AuthService.authenticated { token ->
                    AuthApiClient.updateProfile(token, displayName, avatarId)
                }
                ConnectionStatus.clear()   // Reached the server
                AuthService.applyProfile(updated)
                // Avatar picks rebuild so the swatch row reflects the saved avatar; name saves
                // leave the field untouched.
                if (rebuildOnSuccess) rebuildContent()
            } catch (_: NotAuthenticatedException) {
                ConnectionStatus.clear()   // Connectivity was fine; the failure was auth
                // Rebuilding re-runs the login check in `accountSection`, which can switch the tab
                // to the sign-in prompt.
                rebuildContent()
            } catch (e: ServerUnreachableException) {
                // Couldn't reach the server — report it with a retry action.
                Gdx.app.error("SettingsScreen", "Couldn't reach the server to save the profile", e)
                // The retry action repeats the call with the same three arguments, so a retried
                // avatar save still rebuilds on success.
                ConnectionStatus.reportUnreachable(tr("settings.serverUnreachable")) {
                    saveProfile(displayName, avatarId, rebuildOnSuccess)
                }
            } catch (e: Exception) {
                ConnectionStatus.clear()   // Reached the server; the failure was something else
                Gdx.app.error("SettingsScreen", "Failed to save the profile", e)
                // Uses the exception's message when there is one, otherwise the localized generic
                // failure text.
                toast.show(e.message ?: tr("settings.saveFailed"))
            } finally {
                loadingOverlay.hide()
            }
        }
    }

    override fun show() {
        // The stage takes input while this screen is shown; rebuilding here picks up changes made
        // elsewhere, such as signing in on LoginScreen.
        Gdx.input.inputProcessor = stage
        rebuildContent()
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        // Syncs the banner with ConnectionStatus each frame, so reports made by `saveProfile`
        // appear without further calls.
        connectionBanner.setStatus(ConnectionStatus.message, ConnectionStatus.isRetrying)
        // Runs before `act`/`draw` so layout uses this frame's banner height and safe-area insets.
        applySafeAreaPadding()
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // `true` recentres the camera on the resized world.
        stage.viewport.update(width, height, true)
    }

    /**
     * Backdrop fills the viewport; the content is inset by the safe area plus a 24-unit
     * margin, with extra room at the top reserved for the ConnectionBanner.
     */
    private fun applySafeAreaPadding() {
        val worldViewport = stage.viewport
        background.setSize(worldViewport.worldWidth, worldViewport.worldHeight)
        // For example, a 40-unit top inset and a 60-unit banner give 40 + 24 + 60 = 124 units of
        // top padding.
        root.applyTopPadding(
            worldViewport.toWorldUnits(SafeArea.topPx) + 24f + connectionBanner.reservedHeight(),
        )
        root.padBottom(worldViewport.toWorldUnits(SafeArea.bottomPx) + 24f)
        root.padLeft(worldViewport.toWorldUnits(SafeArea.leftPx) + 24f)
        root.padRight(worldViewport.toWorldUnits(SafeArea.rightPx) + 24f)
    }

    override fun dispose() {
        // Only the stage is disposed here; the actors it holds are cleared with it.
        stage.dispose()
    }

    /**
     * Keys shared by the tab bar and `rebuildContent`; a key matching none of them falls back to
     * Appearance.
     */
    private companion object {
        // Tab keys — identify which section the SegmentedTabs bar shows.
        const val TAB_SOUND = "sound"
        const val TAB_APPEARANCE = "appearance"
        const val TAB_ACCOUNT = "account"
    }

    /**
     * Runs after all property initializers above, so the stage, tables and overlays already exist.
     * The add order is the draw order: background at the back; overlay, toast and banner drawn
     * over the page.
     */
    init {
        stage.addActor(background)
        stage.addActor(root)
        stage.addActor(loadingOverlay)
        stage.addActor(toast)
        stage.addActor(connectionBanner)

        // This 24-unit padding holds only until the first frame, when `applySafeAreaPadding`
        // replaces it on every side.
        root.top().pad(24f)

        root.add(Table().also { row ->        // top bar: back + centred title
            row.add(backButton(assets).also { it.onClick { game.closeSettings() } }).size(84f, 84f).left()
            row.add(Label(tr("settings.title"), assets.headingStyle)).expandX().center()
            // An empty 84-unit cell that mirrors the back button's width.
            row.add().width(84f) // balances the back button so the title is visually centred
        }).growX().padBottom(24f)
        root.row()

        // The three tabs.
        root.add(
            SegmentedTabs(
                assets,
                listOf(
                    TAB_APPEARANCE to tr("settings.tabAppearance"),
                    TAB_SOUND to tr("settings.tabSound"),
                    TAB_ACCOUNT to tr("settings.tabAccount"),
                ),
                selectedTab,
            ).also { tabs ->
                tabs.onSelected = { key ->
                    selectedTab = key
                    rebuildContent()
                }
            },
        ).growX().padBottom(24f)
        // Ends the tab row so the divider starts a new row.
        root.row()
        // Full-width divider separating the tab header from the content below.
        root.add(SettingsComponents.divider(assets)).growX().height(2f).padBottom(40f)
        root.row()

        // Vertical scrolling only, so content taller than a small viewport can still be reached.
        root.add(
            ScrollPane(content).also {
                // Horizontal scrolling off and vertical on; sections take the pane's width and
                // scroll only up and down.
                it.setScrollingDisabled(true, false)
                // Keeps the scroll bars visible at all times instead of fading them out.
                it.setFadeScrollBars(false)
            }
        ).grow()

        // Fills the content once at construction; `show` rebuilds it again each time the screen is
        // shown.
        rebuildContent()
    }
}

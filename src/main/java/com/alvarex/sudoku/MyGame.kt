package com.alvarex.sudoku

import com.badlogic.gdx.Gdx
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.i18n.Language
import com.alvarex.sudoku.i18n.Strings
import com.alvarex.sudoku.screens.CustomPuzzleScreen
import com.alvarex.sudoku.screens.GameScreen
import com.alvarex.sudoku.screens.LoginScreen
import com.alvarex.sudoku.screens.PlayScreen
import com.alvarex.sudoku.screens.RoomScreen
import com.alvarex.sudoku.screens.SettingsScreen
import com.alvarex.sudoku.screens.WelcomeScreen
import com.alvarex.sudoku.ui.Assets
import com.alvarex.sudoku.ui.Audio
import com.alvarex.sudoku.ui.Brightness
import com.alvarex.sudoku.ui.FontCatalog
import com.alvarex.sudoku.ui.FontOption
import com.alvarex.sudoku.ui.FontSettings
import com.alvarex.sudoku.ui.HighlightName
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.ThemeName
import ktx.app.KtxGame
import ktx.app.KtxScreen

class MyGame : KtxGame<KtxScreen>() {
    lateinit var assets: Assets
        private set

    // Restores the saved theme, font, language and music settings (unreadable
    // stored values fall back to the defaults), registers every screen and
    // opens Welcome.
    override fun create() {
        val prefs = Gdx.app.getPreferences("sudoku")
        // valueOf throws on a name the enum does not contain, so runCatching turns a stale or
        // edited preference into the default.
        Theme.select(
            runCatching { ThemeName.valueOf(prefs.getString("theme", ThemeName.BLUE.name)) }
                .getOrDefault(ThemeName.BLUE),
            runCatching { Brightness.valueOf(prefs.getString("brightness", Brightness.DARK.name)) }
                .getOrDefault(Brightness.DARK),
            runCatching { HighlightName.valueOf(prefs.getString("highlight", HighlightName.GREEN.name)) }
                .getOrDefault(HighlightName.GREEN),
        )
        // Fonts are stored by display name. A saved name that no catalog option carries falls back
        // to the first option.
        val fontName = prefs.getString("font", FontCatalog.options.first().displayName)
        FontSettings.select(
            FontCatalog.options.firstOrNull { it.displayName == fontName }
                ?: FontCatalog.options.first()
        )
        Strings.select(Language.fromCode(prefs.getString("language", Language.DEFAULT.code)))
        assets = Assets()
        Audio.init(
            prefs.getFloat("musicVolume", Audio.DEFAULT_MUSIC_VOLUME),
            prefs.getBoolean("musicMuted", false),
        )
        addScreen(WelcomeScreen::class.java, WelcomeScreen(this))
        addScreen(GameScreen::class.java, GameScreen(this))
        addScreen(SettingsScreen::class.java, SettingsScreen(this))
        addScreen(LoginScreen::class.java, LoginScreen(this))
        addScreen(RoomScreen::class.java, RoomScreen(this))
        addScreen(PlayScreen::class.java, PlayScreen(this))
        addScreen(CustomPuzzleScreen::class.java, CustomPuzzleScreen(this))
        // refreshSession runs after Welcome is already the current screen.
        setScreen(WelcomeScreen::class.java)
        getScreen<WelcomeScreen>().refreshSession()
    }

    // Starts a new game at the given difficulty and shows the game screen.
    fun startGame(difficulty: String) {
        getScreen<GameScreen>().newGame(difficulty)
        setScreen(GameScreen::class.java)
    }

    // Like [startGame], but plays the given grid.
    fun startCustomGame(grid: SudokuGrid) {
        getScreen<GameScreen>().newCustomGame(grid)
        setScreen(GameScreen::class.java)
    }

    // Switches the theme, saves it and rebuilds the screens so they pick it up.
    fun applyTheme(name: ThemeName) {
        // An unchanged value returns early, which skips both the preference write and the full
        // rebuild of every screen and the assets.
        if (Theme.currentName() == name) return
        Theme.select(name)
        Gdx.app.getPreferences("sudoku").putString("theme", name.name).flush()
        rebuildScreens()
    }

    // Same as [applyTheme], for the brightness mode.
    fun applyBrightness(mode: Brightness) {
        if (Theme.currentBrightness() == mode) return
        Theme.select(brightness = mode)
        Gdx.app.getPreferences("sudoku").putString("brightness", mode.name).flush()
        rebuildScreens()
    }

    // Same as [applyTheme], for the highlight color.
    fun applyHighlight(highlight: HighlightName) {
        if (Theme.currentHighlight() == highlight) return
        Theme.select(highlight = highlight)
        Gdx.app.getPreferences("sudoku").putString("highlight", highlight.name).flush()
        rebuildScreens()
    }

    // Same as [applyTheme], for the font.
    fun applyFont(option: FontOption) {
        if (FontSettings.current == option) return
        FontSettings.select(option)
        Gdx.app.getPreferences("sudoku").putString("font", option.displayName).flush()
        rebuildScreens()
    }

    // Same as [applyTheme], for the language.
    fun applyLanguage(language: Language) {
        if (Strings.current == language) return
        Strings.select(language)
        Gdx.app.getPreferences("sudoku").putString("language", language.code).flush()
        rebuildScreens()
    }

    // Sets the music volume; with [persist] false the preference is not written.
    fun applyMusicVolume(volume: Float, persist: Boolean = true) {
        // With persist false, a later persisted call or restart decides what is saved.
        Audio.setMusicVolume(volume)
        if (persist) {
            // This stores the value read back from Audio, not the argument.
            Gdx.app.getPreferences("sudoku").putFloat("musicVolume", Audio.musicVolume).flush()
        }
    }

    // Mutes or unmutes the music and saves the choice.
    fun applyMusicMuted(muted: Boolean) {
        Audio.setMusicMuted(muted)
        Gdx.app.getPreferences("sudoku").putBoolean("musicMuted", muted).flush()
    }

    // Recreates every screen and the assets, carrying a running game and lobby
    // over to the new screens, then shows the settings screen again.
    private fun rebuildScreens() {
        // The running game and lobby are detached before the old screens are disposed below, so
        // that the new screens can take them over.
        val detachedSession = getScreen<GameScreen>().detachSession()
        val detachedLobby = getScreen<RoomScreen>().detachLobby()
        // Dispose the old screens before registering new ones.
        removeScreen<WelcomeScreen>()?.dispose()
        removeScreen<GameScreen>()?.dispose()
        removeScreen<SettingsScreen>()?.dispose()
        removeScreen<LoginScreen>()?.dispose()
        removeScreen<RoomScreen>()?.dispose()
        removeScreen<PlayScreen>()?.dispose()
        removeScreen<CustomPuzzleScreen>()?.dispose()
        // The old assets are released only after every old screen is gone. The new set is created
        // before any new screen is built, as in create().
        assets.dispose()
        assets = Assets()
        addScreen(WelcomeScreen::class.java, WelcomeScreen(this))
        // The new game screen keeps the running game, if any.
        val sudokuGame = detachedSession?.game ?: SudokuGame()
        addScreen(GameScreen::class.java, GameScreen(this, sudokuGame))
        addScreen(SettingsScreen::class.java, SettingsScreen(this))
        addScreen(LoginScreen::class.java, LoginScreen(this))
        addScreen(RoomScreen::class.java, RoomScreen(this))
        addScreen(PlayScreen::class.java, PlayScreen(this))
        addScreen(CustomPuzzleScreen::class.java, CustomPuzzleScreen(this))
        // Resuming waits until every screen is registered again. Without a detached session, the
        // new game screen keeps the fresh SudokuGame passed above.
        if (detachedSession != null) {
            getScreen<GameScreen>().resumeSession(detachedSession)
        }
        if (detachedLobby != null) {
            getScreen<RoomScreen>().adoptLobby(detachedLobby)
        }
        // An origin whose game or lobby is gone falls back to Welcome.
        if (settingsOrigin == SettingsOrigin.GAME && detachedSession == null) {
            settingsOrigin = SettingsOrigin.WELCOME
        }
        if (settingsOrigin == SettingsOrigin.LOBBY && detachedLobby == null) {
            settingsOrigin = SettingsOrigin.WELCOME
        }
        // A rebuild always ends on the settings screen. settingsOrigin survives it, so closing
        // still returns to the game or lobby that outlived the rebuild.
        setScreen(SettingsScreen::class.java)
    }

    // Where the settings screen was opened from, and so where closing it returns to.
    enum class SettingsOrigin {
        WELCOME, GAME, LOBBY
    }

    /**
     * Defaults to Welcome, so closing settings without a recorded origin returns to the welcome
     * screen.
     */
    private var settingsOrigin: SettingsOrigin = SettingsOrigin.WELCOME

    // Opens the settings screen, remembering who asked.
    fun openSettings(from: SettingsOrigin) {
        settingsOrigin = from
        setScreen(SettingsScreen::class.java)
    }

    // Returns from the settings screen to the screen it was opened from.
    fun closeSettings() {
        val origin = settingsOrigin
        // Reset so a later close doesn't reuse a stale origin.
        settingsOrigin = SettingsOrigin.WELCOME
        when (origin) {
            SettingsOrigin.GAME -> {
                getScreen<GameScreen>().onReturnFromSettings()
                setScreen(GameScreen::class.java)
            }
            SettingsOrigin.LOBBY -> {
                getScreen<RoomScreen>().returnFromSettings()
                setScreen(RoomScreen::class.java)
            }
            SettingsOrigin.WELCOME -> setScreen(WelcomeScreen::class.java)
        }
    }

    // A room started while settings were open: closing them now leads to the game.
    fun onRoomStartedWhileInSettings() {
        // Only a lobby origin is redirected. A Welcome or game origin is left as it is.
        if (settingsOrigin == SettingsOrigin.LOBBY) {
            settingsOrigin = SettingsOrigin.GAME
        }
    }

    /**
     * super.dispose() disposes every registered screen first. Assets and audio are released only
     * after that.
     */
    override fun dispose() {
        super.dispose()
        assets.dispose()
        Audio.dispose()
    }

    companion object {
        const val VERSION = "0.1.4"
    }
}

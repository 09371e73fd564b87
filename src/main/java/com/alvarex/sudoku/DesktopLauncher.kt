package com.alvarex.sudoku

import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.RefreshTokenStore
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import java.util.prefs.Preferences

/** Keeps the device id and refresh token in the user's Java preferences, which exist before libGDX starts. */
class PreferencesTokenStore(private val prefs: Preferences) : RefreshTokenStore {
    override fun get(key: String): String? = prefs.get(key, null)
    override fun put(key: String, value: String) { prefs.put(key, value); prefs.flush() }
    override fun remove(key: String) { prefs.remove(key); prefs.flush() }
}

/** Starts the game in a portrait window shaped like a current phone (9:20), nine tenths of the screen high. */
fun main() {
    val store = PreferencesTokenStore(Preferences.userRoot().node("com/alvarex/sudoku"))
    AuthService.init(store, "${System.getProperty("os.name")} desktop", "desktop")
    val height = Lwjgl3ApplicationConfiguration.getDisplayMode().height * 9 / 10
    val config = Lwjgl3ApplicationConfiguration().apply {
        setTitle("Sudoku")
        setWindowedMode(height * 9 / 20, height)
        setForegroundFPS(60)
    }
    Lwjgl3Application(MyGame(), config)
}

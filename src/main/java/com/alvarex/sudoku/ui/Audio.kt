package com.alvarex.sudoku.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound

/**
 * Background ambience music and UI click sounds.
 *
 * Assets are `assets/ambience.ogg` (looped) and `assets/click.wav`.
 *
 * All Audio assets are loaded in a background thread so startup stays instant.
 * Calls made before the load completes are ignored until assets are ready.
 *
 * The music volume is a live control: [setMusicVolume] / [setMusicMuted] apply immediately
 * and are remembered for when the track finishes loading. The click sound plays regardless
 * of the music settings.
 */
object Audio {
    @Volatile private var ambience: Music? = null
    @Volatile private var click: Sound? = null
    // Current music level in 0f..1f. `@Volatile` because the asset-loader thread reads it and the
    // UI thread writes it.
    @Volatile private var volume = DEFAULT_MUSIC_VOLUME
    /**
     * Read by the loader thread and written by the UI thread, like volume.
     */
    @Volatile private var mutedFlag = false

    val musicVolume: Float get() = volume
    val musicMuted: Boolean get() = mutedFlag

    /**
     * Starts loading audio assets on a background thread so the UI isn't blocked.
     * The load is seeded with the initial music state; does nothing once the music is loaded
     * or after [dispose].
     */
    fun init(musicVolume: Float = DEFAULT_MUSIC_VOLUME, musicMuted: Boolean = false) {
        if (ambience != null || disposed) return // already loaded or already torn down
        volume = musicVolume.coerceIn(0f, 1f)
        mutedFlag = musicMuted
        Thread({
            try {
                val music = Gdx.audio.newMusic(Gdx.files.internal("ambience.ogg")).apply { isLooping = true }
                val sound = Gdx.audio.newSound(Gdx.files.internal("click.wav"))
                // dispose() may have run while the files were loading. Anything loaded late is
                // freed here, so no native handle outlives dispose(). The check and the stores hold
                // dispose()'s lock, so it cannot run between them and miss the stored handles.
                synchronized(this) {
                    if (disposed) { music.dispose(); sound.dispose(); return@Thread }
                    ambience = music
                    click = sound
                }
                // Setters that ran during loading returned early because ambience was still null.
                // This applies their latest values.
                applyMusicSettings()
            } catch (t: Throwable) {
                // Catches Throwable so a failed load only logs. ambience and click stay null, so
                // every playback call becomes a no-op.
                Gdx.app.error("Audio", "Failed to load audio assets — continuing without sound", t)
            }
        }, "audio-loader").apply { isDaemon = true }.start()
    }

    /** Sets the music level (clamped to 0f..1f). Applied once loaded if assets are still loading. */
    fun setMusicVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
        applyMusicSettings()
    }

    /** Mutes or unmutes the music. Applied once loaded if assets are still loading. */
    fun setMusicMuted(muted: Boolean) {
        mutedFlag = muted
        applyMusicSettings()
    }

    /** Applies the current level + mute flag to the (possibly still-loading) track. */
    private fun applyMusicSettings() {
        val music = ambience ?: return // background thread will apply the settings once loaded
        // A zero level pauses the track instead of leaving it playing silently.
        if (mutedFlag || volume <= 0f) {
            if (music.isPlaying) music.pause()
        } else {
            music.volume = volume
            if (!music.isPlaying) music.play()
        }
    }

    /** Plays the short UI click. Silently ignored while assets are still loading. */
    fun playClick() { click?.play(CLICK_VOLUME) }

    /**
     * Stops all playback and frees native handles.
     * Sets [disposed] first so a still-running asset-loader thread discards what it loaded.
     */
    @Synchronized
    fun dispose() {
        // Set before freeing, so the loader's disposed check sees it and discards its own copies.
        disposed = true
        ambience?.dispose(); ambience = null
        click?.dispose(); click = null
    }

    @Volatile private var disposed = false

    const val DEFAULT_MUSIC_VOLUME = 0.4f
    private const val CLICK_VOLUME = 0.6f
}

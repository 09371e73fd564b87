package com.alvarex.sudoku.screens.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.alvarex.sudoku.auth.AuthApiClient
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.brain.BestTimes
import com.alvarex.sudoku.brain.CustomPuzzle
import com.alvarex.sudoku.brain.Difficulty
import com.alvarex.sudoku.brain.GameMode
import com.alvarex.sudoku.brain.InputMode
import com.alvarex.sudoku.brain.SudokuApiClient
import com.alvarex.sudoku.brain.SudokuGame
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.ui.GameDialogs
import com.alvarex.sudoku.ui.launchFireworks

/** Solo-mode flow: puzzle (re)loading, win/lose handling, and the result popup with best time. */
class SoloGameController(
    private val presenter: GamePresenter,
    private val solver: SolverController,
    private val room: RoomGameController,
) {

    private val prefs: Preferences = Gdx.app.getPreferences("sudoku")

    /**
     * Every new best is flushed at once, so it survives the app being killed.
     */
    private val bestTimes = BestTimes(
        load = { prefs.getInteger(it, 0) },
        save = { key, seconds ->
            prefs.putInteger(key, seconds)
            prefs.flush()
        },
    )

    /** Difficulty the current puzzle was requested at ("custom" for hand-entered ones). */
    var difficulty = Difficulty.DEFAULT
        private set

    /** The player's own puzzle (its given clues), or null for server puzzles. */
    var customPuzzle: SudokuGrid? = null
        private set

    private val game: SudokuGame get() = presenter.game
    private val layout: GameLayout get() = presenter.layout

    /** Re-apply a saved difficulty/custom puzzle and sync the widgets to the current game. */
    fun restore(difficulty: String, customPuzzle: SudokuGrid?) {
        this.difficulty = difficulty
        this.customPuzzle = customPuzzle
        // indexOf gives -1 for a difficulty missing from Difficulty.ALL.
        layout.topBar.setDifficulty(Difficulty.label(difficulty), Difficulty.ALL.indexOf(difficulty))
        presenter.applyEntryDefaults()
        layout.actionBar.setNotesActive(game.inputMode == InputMode.NOTES)
        solver.setAvailable(true)
        presenter.refreshBoard()
        presenter.updatePadStyles()
        presenter.refreshMistakes()
        presenter.refreshTimer()
        presenter.clearPendingInput()
        layout.pauseOverlay.setVisible(game.isPaused)
        layout.topBar.setPaused(game.isPaused)
    }

    /** Leave any room and start a fresh server puzzle at [newDifficulty]. */
    fun newGame(newDifficulty: String) {
        // Any room is left before the new difficulty takes effect, so solo state isn't mixed into
        // room play.
        room.leave()
        difficulty = newDifficulty
        customPuzzle = null
        requestNewPuzzle()
    }

    fun newCustomGame(grid: SudokuGrid) {
        room.leave()
        difficulty = CustomPuzzle.DIFFICULTY
        customPuzzle = grid
        requestNewPuzzle()
    }

    /** Reset the board and load the custom puzzle, or fetch a fresh one (with a retry dialog on failure). */
    fun requestNewPuzzle() {
        // The board and widgets are reset before loading, so the old puzzle isn't left on screen
        // during the fetch.
        layout.pauseOverlay.setVisible(false)
        layout.standings.hide()
        layout.soloResult.hide()
        layout.topBar.setPaused(false)
        layout.board.setGrid(SudokuGrid.empty())
        presenter.clearPendingInput()
        layout.topBar.setTimerText("00:00")
        layout.topBar.setDifficulty(Difficulty.label(difficulty), Difficulty.ALL.indexOf(difficulty))
        layout.topBar.setMistakes(0)
        presenter.applyEntryDefaults()
        solver.setAvailable(true)
        // A custom game replays its remembered clue grid — no server fetch.
        customPuzzle?.let { loadPuzzle(it); return }
        layout.loadingOverlay.show()
        SudokuApiClient.fetchPuzzle(difficulty, { grid ->
            layout.loadingOverlay.hide()
            ConnectionStatus.clear()
            loadPuzzle(grid)
        }, { error ->
            layout.loadingOverlay.hide()
            Gdx.app.error("GameScreen", "Failed to load sudoku puzzle", error)
            // Retry runs the whole request again at the current difficulty, with the same reset.
            GameDialogs.showServerDownDialog(layout.stage, layout.assets) { requestNewPuzzle() }
        })
    }

    private fun loadPuzzle(grid: SudokuGrid) {
        game.loadPuzzle(grid)
        presenter.refreshBoard()
        presenter.updatePadStyles()
        presenter.refreshMistakes()
    }

    fun onGameOver() = finish(solved = false)

    fun onSolved() = finish(solved = true)

    private fun finish(solved: Boolean) {
        solver.close()
        layout.pauseOverlay.setVisible(false)
        presenter.clearPendingInput()
        if (solved) layout.stage.launchFireworks(layout.assets)
        showResult(solved)
    }

    /**
     * Score the finished game into the persistent result popup. A best time is only
     * kept for real solves where the solver didn't run (auto-notes are recorded under
     * their own key). Custom puzzles aren't ranked — the popup carries no best time.
     */
    private fun showResult(solved: Boolean) {
        val seconds = game.elapsedSeconds.toInt()
        val autoNotes = game.autoNotesUsed
        val solverUsed = game.solverUsed
        val custom = game.isCustom
        // Auto-notes is part of the key, so assisted and unassisted times are ranked apart.
        val key = BestTimes.key("solo", difficulty, autoNotes)
        // Custom puzzles aren't ranked: no best time shown, recorded or submitted.
        val previous = if (custom) null else listOfNotNull(
            bestTimes.best("solo", difficulty, autoNotes),
            // The signed-in account's best, if any.
            AuthService.profile?.bestTimes?.get(key),
        ).minOrNull()
        // A lost game, a solver-assisted solve or a custom puzzle is never recorded.
        val record = solved && !solverUsed && !custom
        if (record) {
            bestTimes.record("solo", difficulty, autoNotes, seconds)
            submitBestTime(difficulty, autoNotes, seconds)
        }
        // Only a strictly faster time counts, so tying the previous best is not a new best.
        val newBest = record && (previous == null || seconds < previous)
        layout.soloResult.show(
            solved = solved,
            difficultyLabel = Difficulty.label(difficulty),
            modeLabel = GameMode.label("solo"),
            autoNotes = autoNotes,
            solverUsed = solverUsed,
            seconds = seconds,
            mistakes = game.mistakes,
            maxMistakes = if (custom) null else SudokuGame.MAX_MISTAKES,
            bestSeconds = if (record) minOf(seconds, previous ?: seconds) else previous,
            isNewBest = newBest,
            hadPrevious = previous != null,
        )
    }

    /** Push a ranked solve's time to the account's server best (fire-and-forget). */
    private fun submitBestTime(difficulty: String, autoNotes: Boolean, seconds: Int) {
        // The device-local best was already written before this call, so a failed sync still
        // leaves it in place.
        if (AuthService.profile == null) return // guests only keep the device-local best
        gdxLaunch {
            try {
                val profile = AuthService.authenticated {
                    AuthApiClient.recordBestTime(it, "solo", difficulty, autoNotes, seconds)
                }
                AuthService.applyProfile(profile)
            } catch (e: Exception) {
                Gdx.app.error("GameScreen", "Couldn't sync best time to the account", e)
            }
        }
    }
}

package com.alvarex.sudoku.brain

/**
 * The state of a single game: board, selection, input mode, mistakes,
 * timer and undo history.
 */
class SudokuGame {

    sealed class EntryResult {
        object Ignored : EntryResult()
        data class Placed(val correct: Boolean) : EntryResult()
        data class NoteToggled(val digit: Int) : EntryResult()
    }

    var state: GameState = GameState.LOADING
        private set
    var grid: SudokuGrid = SudokuGrid.empty()
        private set
    var mistakes: Int = 0
        private set
    var elapsedSeconds: Float = 0f
        private set
    var selectedRow: Int = -1
        private set
    var selectedCol: Int = -1
        private set
    var inputMode: InputMode = InputMode.VALUE
        private set
    var selectionOrder: SelectionOrder = SelectionOrder.CELL_FIRST
        private set

    /** The digit armed in DIGIT_FIRST mode; 0 = none. */
    var armedDigit: Int = 0
        private set

    /** True once any state-assist (auto-notes or the solver) has been used. */
    var autoNotesUsed: Boolean = false
        private set

    /** True only if the Solver was used. */
    var solverUsed: Boolean = false
        private set

    /** Whether the game was running before a confirmation prompt paused it. */
    private var pausedForConfirmation = false

    private data class UndoEntry(
        val row: Int,
        val col: Int,
        val previousValue: Int,
        val previousNotes: Set<Int>,
        /** Peer notes the placement cleared, restored on undo. */
        val clearedPeerNotes: Map<Pair<Int, Int>, Set<Int>> = emptyMap(),
    )

    private val undoStack = ArrayDeque<UndoEntry>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    /**
     * A row or column of -1 means nothing is selected.
     */
    val hasSelection: Boolean get() = selectedRow in 0..8 && selectedCol in 0..8
    val isCustom: Boolean get() = grid.isCustom
    val isRunning: Boolean get() = state == GameState.RUNNING
    val isPaused: Boolean get() = state == GameState.PAUSED
    val isInProgress: Boolean get() = isRunning || isPaused

    fun loadPuzzle(newGrid: SudokuGrid) {
        this.grid = newGrid
        mistakes = 0
        elapsedSeconds = 0f
        clearSelection()
        inputMode = InputMode.VALUE
        undoStack.clear()
        autoNotesUsed = false
        solverUsed = false
        state = GameState.RUNNING
    }

    fun toggleInputMode() {
        if (state != GameState.RUNNING) return
        inputMode = if (inputMode == InputMode.VALUE) InputMode.NOTES else InputMode.VALUE
    }

    fun toggleSelectionOrder() {
        if (state != GameState.RUNNING) return
        selectionOrder = if (selectionOrder == SelectionOrder.CELL_FIRST) {
            SelectionOrder.DIGIT_FIRST
        } else {
            SelectionOrder.CELL_FIRST
        }
        // Switching order drops any armed digit so it cannot carry into cell-first play.
        armedDigit = 0
    }

    /** Arm the digit panel button in DIGIT_FIRST mode so the next cell tap can place it. */
    fun toggleArmedDigit(digit: Int) {
        if (selectionOrder != SelectionOrder.DIGIT_FIRST || state != GameState.RUNNING) return
        // Tapping the armed digit again disarms it.
        armedDigit = if (armedDigit == digit) 0 else digit
    }

    /**
     * The clock advances only while running, so pausing or finishing freezes it.
     */
    fun tick(delta: Float) {
        if (state == GameState.RUNNING) elapsedSeconds += delta
    }

    /** Server-authoritative clock correction for multiplayer. */
    fun applyRemoteElapsed(seconds: Int) {
        // A negative value from the server is clamped to zero.
        elapsedSeconds = seconds.coerceAtLeast(0).toFloat()
    }

    fun selectCell(row: Int, col: Int): Boolean {
        if (state != GameState.RUNNING) return false
        selectedRow = row
        selectedCol = col
        return true
    }

    /** Deselects the cell and disarms any armed digit. */
    fun clearSelection() {
        deselectCell()
        armedDigit = 0
    }

    /** Cell deselection only; DIGIT_FIRST arming survives. */
    fun deselectCell() {
        selectedRow = -1
        selectedCol = -1
    }

    /** Pausing also clears the selection. */
    fun pause() {
        if (state != GameState.RUNNING) return
        state = GameState.PAUSED
        clearSelection()
    }

    fun resume() {
        if (state != GameState.PAUSED) return
        state = GameState.RUNNING
    }

    fun togglePause() {
        if (isPaused) resume() else pause()
    }

    /** Pause for a confirmation; remembers whether play should resume on cancel. */
    fun beginExitConfirmation() {
        // This must be read before pause() changes the state; if play was already paused,
        // cancelling leaves it paused.
        pausedForConfirmation = isRunning
        pause()
    }

    fun cancelExitConfirmation() {
        if (pausedForConfirmation) resume()
        // Reset so a later cancel without a new confirmation cannot resume play.
        pausedForConfirmation = false
    }

    /** Enters [digit] into the selected cell. */
    fun enterDigit(digit: Int): EntryResult {
        if (state != GameState.RUNNING || !hasSelection) return EntryResult.Ignored
        val row = selectedRow
        val col = selectedCol
        if (grid.isGiven(row, col)) return EntryResult.Ignored
        // A cell holding its correct digit is locked; a wrong digit can still be overwritten or
        // erased.
        if (grid.isCorrectAt(row, col)) return EntryResult.Ignored

        if (inputMode == InputMode.NOTES) {
            // Notes can only be toggled in a cell that holds no value.
            if (grid.valueAt(row, col) != 0) return EntryResult.Ignored
            grid = grid.withToggledNote(row, col, digit)
            return EntryResult.NoteToggled(digit)
        }

        val previousValue = grid.valueAt(row, col)
        val previousNotes = grid.notesAt(row, col)

        // Custom puzzles skip mistake counting and the GAME_OVER check entirely.
        if (isCustom) return enterCustomDigit(digit, previousValue, previousNotes)

        val correct = grid.solutionAt(row, col) == digit
        var clearedPeerNotes = emptyMap<Pair<Int, Int>, Set<Int>>()
        grid = when {
            // Wrong entry: the digit sits in the cell for review but its own
            // peer notes stay intact. Penalised immediately.
            !correct -> {
                // The count rises before the limit check, so with MAX_MISTAKES = 3 the third wrong
                // entry ends the game, and the wrong digit is still placed.
                mistakes++
                if (mistakes >= MAX_MISTAKES) state = GameState.GAME_OVER
                grid.withValueOnly(row, col, digit)
            }
            else -> {
                grid = grid.withCell(row, col, digit)
                // Auto-clear the digit from peers, remembering them for undo.
                clearedPeerNotes = grid.peerNotesContaining(row, col, digit)
                grid = grid.withNotesCleared(row, col, digit)
                if (grid.isSolved()) state = GameState.SOLVED
                grid
            }
        }
        // Wrong entries are pushed too, so they can be undone, but undo never lowers the mistake
        // count and is refused once the game is over.
        undoStack.addLast(UndoEntry(row, col, previousValue, previousNotes, clearedPeerNotes))
        return EntryResult.Placed(correct)
    }

    /** Custom puzzles: every placement is accepted; correctness is judged against the board itself. */
    private fun enterCustomDigit(
        digit: Int,
        previousValue: Int,
        previousNotes: Set<Int>,
    ): EntryResult {
        val row = selectedRow
        val col = selectedCol
        // The placed cell is left out because placeCustomValue keeps its own notes, and undo
        // restores them from previousNotes anyway.
        val clearedPeerNotes = grid.peerNotesContaining(row, col, digit) - (row to col)
        grid = placeCustomValue(grid, row, col, digit)
        undoStack.addLast(UndoEntry(row, col, previousValue, previousNotes, clearedPeerNotes))
        if (grid.isSolved()) state = GameState.SOLVED
        return EntryResult.Placed(correct = !grid.isWrongAt(row, col))
    }

    /** Places a digit in a custom-puzzle cell while keeping the cell's pencil
     *  marks intact (marks AND values may coexist there). Digit 0 just erases. */
    private fun placeCustomValue(from: SudokuGrid, row: Int, col: Int, digit: Int): SudokuGrid {
        val notes = from.notesAt(row, col)
        val placed = from.withValueOnly(row, col, digit)
        return if (digit == 0) {
            placed
        } else {
            // Clearing the digit from the notes can also strip it from this cell, so the notes
            // captured before placement are written back afterwards.
            placed.withNotesCleared(row, col, digit).withNotesAt(row, col, notes)
        }
    }

    /** Applies a solver-provided board state. */
    fun applySolverState(values: Array<IntArray>, notes: Array<Array<Set<Int>>>) {
        if (state != GameState.RUNNING) return
        grid = grid.withState(values, notes)
        // The existing entries describe a board that has just been replaced, so they are dropped
        // rather than replayed.
        undoStack.clear()
        autoNotesUsed = true
        solverUsed = true
        if (grid.isSolved()) state = GameState.SOLVED
    }

    /** Erasing a value keeps the cell's notes; erasing an empty cell clears its notes. */
    fun eraseSelected(): Boolean {
        if (state != GameState.RUNNING || !hasSelection) return false
        val row = selectedRow
        val col = selectedCol
        if (grid.isGiven(row, col)) return false
        if (grid.isCorrectAt(row, col)) return false

        val previousValue = grid.valueAt(row, col)
        val previousNotes = grid.notesAt(row, col)
        grid = if (previousValue != 0) grid.withValueOnly(row, col, 0)
        else grid.withCell(row, col, 0)
        // Erasing an empty cell with no notes changes nothing, so no entry is pushed, yet the call
        // still reports success.
        if (previousValue != 0 || previousNotes.isNotEmpty()) {
            undoStack.addLast(UndoEntry(row, col, previousValue, previousNotes))
        }
        return true
    }

    fun autoFillNotes() {
        if (state != GameState.RUNNING) return
        grid = grid.withAutoNotes()
        autoNotesUsed = true
    }

    fun undo(): Boolean {
        if (state != GameState.RUNNING || undoStack.isEmpty()) return false
        val entry = undoStack.removeLast()
        grid = grid.withCellRestored(entry.row, entry.col, entry.previousValue, entry.previousNotes)
        // Peer notes are restored after the cell itself, putting back what the placement
        // auto-cleared.
        for ((coords, notes) in entry.clearedPeerNotes) {
            grid = grid.withNotesAt(coords.first, coords.second, notes)
        }
        return true
    }

    /** Counts correctly placed cells only. */
    fun countCorrectlyPlaced(digit: Int): Int = grid.countCorrectlyPlaced(digit)

    /** Multiplayer: mirrors a remote move on the committed grid state.
     *  Custom puzzles are placed exactly like a local custom placement. */
    fun applyRemoteMove(row: Int, col: Int, digit: Int, correct: Boolean) {
        // Remote moves push no undo entry and never change mistakes; the count arrives separately
        // through setRemoteMistakes.
        if (state != GameState.RUNNING) return
        if (isCustom) {
            grid = placeCustomValue(grid, row, col, digit)
            return
        }
        // A wrong digit or an erase (digit 0) only sets the value and leaves notes untouched.
        grid = if (correct && digit != 0) grid.withCell(row, col, digit)
        else grid.withValueOnly(row, col, digit)
        if (correct && digit != 0) {
            grid = grid.withNotesCleared(row, col, digit)
        }
    }

    /** Multiplayer: authoritative mistake count corrects any local drift. */
    fun setRemoteMistakes(count: Int) {
        mistakes = count
    }

    /** Multiplayer: the server declared the puzzle solved. */
    fun applyRemoteSolved() {
        if (state == GameState.RUNNING) state = GameState.SOLVED
    }

    /** Multiplayer: the server declared the game over. */
    fun applyRemoteGameOver() {
        if (state == GameState.RUNNING) state = GameState.GAME_OVER
    }

    companion object {
        const val MAX_MISTAKES = 3
    }
}

package com.alvarex.sudoku.collab

import com.alvarex.sudoku.brain.SudokuGrid

/**
 * The room state sent to a participant: the room's settings, the shared board,
 * its members and what the participant's peers have done on their boards.
 *
 * [peerBoards] maps each participant's userId to a cell mask (see [SpectatorMask]).
 */
data class RoomSync(
    val state: String,
    val code: String,
    val isHost: Boolean,
    val youUserId: String,
    val mode: String,
    val difficulty: String,
    val allowAutoNotes: Boolean,
    val allowSpectate: Boolean = false,

    /** userId -> cell mask (EMPTY / SOLVED / WRONG per cell). */
    val peerBoards: Map<String, String> = emptyMap(),
    val grid: SudokuGrid,

    val members: List<RoomMember>,

    /** Elapsed time in seconds; 0 unless given. */
    val elapsedSeconds: Int = 0,
)

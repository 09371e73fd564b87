package com.alvarex.sudoku.collab

/**
 * Local model of one player's room state.
 */
data class RoomMember(
    val userId: String,
    val displayName: String,
    val avatarId: String,
    val score: Int = 0,
    val mistakes: Int = 0,
    val eliminated: Boolean = false,
    val cups: Int = 0,
    val cupsEarned: Int = 0,
    val progress: Int = 0,
    val finishSeconds: Int? = null,
    val connected: Boolean = true,
)

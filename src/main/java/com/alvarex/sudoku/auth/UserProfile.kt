/*
 * Account details cached by AuthService, which swaps in a new cups total by copying the profile.
 */
package com.alvarex.sudoku.auth

data class UserProfile(
    val email: String,
    val displayName: String,
    val avatarId: String,
    val cups: Int = 0,
    val bestTimes: Map<String, Int> = emptyMap(),
)

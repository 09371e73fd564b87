/*
 * Bundles a set of auth tokens with the user profile they go with.
 */
package com.alvarex.sudoku.auth

data class AuthResult(val tokens: AuthTokens, val profile: UserProfile)

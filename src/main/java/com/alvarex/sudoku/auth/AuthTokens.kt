/*
 * Carries an access token, the refresh token and the access token's lifetime in seconds, which
 * AuthService turns into an absolute expiry.
 */
package com.alvarex.sudoku.auth

data class AuthTokens(val accessToken: String, val refreshToken: String, val expiresInSeconds: Int)

/*
 * Key-value string persistence, which AuthService uses for the refresh token and the device id.
 */
package com.alvarex.sudoku.auth

interface RefreshTokenStore {
    /**
     * Returns null for a missing key, which makes AuthService create and save a new device id.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}

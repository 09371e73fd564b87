/*
 * AuthService throws this when no session exists or the server refuses the refresh token.
 */
package com.alvarex.sudoku.auth

class NotAuthenticatedException : Exception("Not signed in")

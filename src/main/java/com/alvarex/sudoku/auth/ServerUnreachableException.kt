/*
 * Thrown when the server gave no verdict, so the session is kept.
 */
package com.alvarex.sudoku.auth

class ServerUnreachableException(cause: Throwable? = null) : Exception("Couldn't reach the server", cause)

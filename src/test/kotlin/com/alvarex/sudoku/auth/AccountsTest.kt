/*
 * Runs account, puzzle and settings calls against the in-process StandIn server and checks what
 * AuthApiClient, AuthService, SudokuApiClient, GameSettingsClient and ConnectionStatus report.
 * AuthService and ConnectionStatus are process-wide objects shared by every test, and the
 * preferences node behind StandIn.store persists across them. Each test therefore begins with
 * StandIn.register or a read of StandIn.server, which starts the server on a free port and points
 * every client at it. The last test aims AuthApiClient at another address and restores it in a
 * finally block, so later tests do not inherit the dead address.
 */
package com.alvarex.sudoku.auth

import com.alvarex.sudoku.Inbox
import com.alvarex.sudoku.StandIn
import com.alvarex.sudoku.brain.GameSettingsClient
import com.alvarex.sudoku.brain.SudokuApiClient
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.net.ApiException
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.isConnectivityFailure
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AccountsTest {
    /**
     * Goes through AuthService.authenticated, which hands the session's token to fetchProfile;
     * after logout the test expects this to throw NotAuthenticatedException.
     */
    private fun profile() = runBlocking { AuthService.authenticated { AuthApiClient.fetchProfile(it) } }

    @Test
    fun `register and sign in, a wrong password and a taken email are refused with the server's detail`() {
        // register applies the new session by default, so the explicit login below replaces a
        // session that already belongs to this same account.
        val registered = StandIn.register("Ann")
        val email = registered.profile.email
        val login = runBlocking { AuthApiClient.login(email, "secret1", AuthService.deviceId, "test", "desktop") }
        AuthService.applyLogin(login.tokens, login.profile)
        assertEquals("Ann", AuthService.profile?.displayName)
        // A wrong password must surface the server's 401 and its detail text as the exception's
        // statusCode and message.
        val wrong = assertThrows<ApiException> { runBlocking { AuthApiClient.login(email, "nope12", AuthService.deviceId, "test", "desktop") } }
        assertEquals(401, wrong.statusCode)
        assertEquals("Wrong email or password", wrong.message)
        val taken = assertThrows<ApiException> {
            runBlocking { AuthApiClient.register(email, "secret1", "Bo", "avatar1", AuthService.deviceId, "test", "desktop") }
        }
        // Only checks that a taken email is a server refusal rather than a connectivity failure;
        // the status code is not asserted.
        assertFalse(taken.isConnectivityFailure())
    }

    @Test
    fun `a new start restores the session from the stored refresh token, refreshing on a 401`() {
        val email = StandIn.register("Cy").profile.email
        val deviceId = AuthService.deviceId
        // Calling init again on the same store stands for a fresh start: the device id must come
        // back unchanged and the session must be restored from the stored refresh token.
        AuthService.init(StandIn.store, "test", "desktop")
        // After this the held access token is refused, so profile() only succeeds if authenticated
        // recovers from the 401 with the refresh token.
        StandIn.server.revokeAccessTokens()
        assertEquals(deviceId, AuthService.deviceId)
        assertTrue(AuthService.isLoggedIn)
        assertEquals(email, profile().email)
    }

    @Test
    fun `name, avatar and best times change on the account, log out ends the session`() {
        StandIn.register("Di")
        val renamed = runBlocking { AuthService.authenticated { AuthApiClient.updateProfile(it, displayName = "Dee", avatarId = "avatar5") } }
        assertEquals("Dee" to "avatar5", renamed.displayName to renamed.avatarId)
        // The key is mode-difficulty plus "clean", because assistance is false; each call returns
        // the account's stored best for that key.
        fun record(seconds: Int) = runBlocking {
            AuthService.authenticated { AuthApiClient.recordBestTime(it, "solo", "hard", false, seconds) }
        }.bestTimes["solo-hard-clean"]
        // 300 is stored first, 250 beats it, and 400 is slower, so the stored value stays at 250.
        assertEquals(300, record(300))
        assertEquals(250, record(250))
        assertEquals(250, record(400))
        runBlocking { AuthService.logout() }
        assertFalse(AuthService.isLoggedIn)
        assertThrows<NotAuthenticatedException> { profile() }
        // Re-initialising after logout must not bring the session back from the store.
        AuthService.init(StandIn.store, "test", "desktop")
        assertFalse(AuthService.isLoggedIn)
    }

    @Test
    fun `a solo puzzle arrives with a solution that its givens agree with`() {
        StandIn.server
        val inbox = Inbox<Any>()
        // Success and failure callbacks feed the same inbox, so a failure arrives as a non-grid
        // value and the cast on the next line fails the test.
        SudokuApiClient.fetchPuzzle("easy", { inbox.put(it) }, { inbox.put(it) })
        val grid = inbox.take() as SudokuGrid
        for (r in 0 until 9) for (c in 0 until 9) {
            if (grid.isGiven(r, c)) assertEquals(grid.solutionAt(r, c), grid.valueAt(r, c))
            // Rows and columns of the solution must each hold 9 distinct digits; boxes are not
            // checked here.
            assertEquals(9, (0 until 9).map { grid.solutionAt(r, it) }.toSet().size)
            assertEquals(9, (0 until 9).map { grid.solutionAt(it, c) }.toSet().size)
        }
        assertFalse(grid.isCustom)
    }

    @Test
    fun `cups per difficulty come from the game settings`() {
        StandIn.server
        val inbox = Inbox<Unit>()
        GameSettingsClient.refresh { inbox.put(Unit) }
        inbox.take()
        // Expected cups: easy 1, medium 2, hard 3, expert 5, in that order.
        assertEquals(listOf(1, 2, 3, 5), listOf("easy", "medium", "hard", "expert").map { GameSettingsClient.cupsFor(it) })
    }

    @Test
    fun `a server that is down reads as a connectivity failure, and the banner retries once`() {
        StandIn.server
        // A local port this test expects to have nothing listening, so checkHealth fails before
        // any server reply.
        AuthApiClient.baseUrl = "http://localhost:9"
        try {
            val down = assertThrows<ApiException> { runBlocking { AuthApiClient.checkHealth() } }
            assertTrue(down.isConnectivityFailure())
        } finally {
            StandIn.point("http://localhost:${StandIn.server.port()}")
        }
        // reportUnreachable registers the retry action; of the two retry calls only one may run
        // it, and isRetrying stays true until clear() resets the shared status for other tests.
        var retries = 0
        ConnectionStatus.reportUnreachable { retries++ }
        ConnectionStatus.retry()
        ConnectionStatus.retry()
        assertEquals(1, retries)
        assertTrue(ConnectionStatus.isRetrying)
        ConnectionStatus.clear()
    }
}

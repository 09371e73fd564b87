/*
 * Plays rooms end to end against the StandIn server: REST calls create rooms and RoomSeat reads
 * held seats, while RoomSocket instances exchange live messages. Each socket is built and driven
 * on the libGDX thread through Headless.onGdx, and its callbacks push Event records into an Inbox
 * that the test thread reads with event and sync, skipping unrelated events. startedRoom registers
 * the guest without applying its session, then the host, so AuthService holds the host's session
 * and the guest uses its raw access token. Sockets are remembered so that closeAll disconnects
 * every socket after each test.
 */
package com.alvarex.sudoku.collab

import com.alvarex.sudoku.Headless
import com.alvarex.sudoku.Inbox
import com.alvarex.sudoku.StandIn
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.brain.SudokuApiClient
import com.alvarex.sudoku.net.ApiException
import com.alvarex.sudoku.net.awaitCallback
import com.alvarex.sudoku.net.isConnectivityFailure
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Two players on this device: the signed-in host (AuthService) and a guest with its own token. */
class RoomsTest {
    /**
     * One callback call; value and by carry whichever arguments the test checks for that type.
     */
    private class Event(val type: String, val value: Any? = null, val by: RoomMember? = null)

    /**
     * Every socket joined in the current test, so each one can be disconnected afterwards.
     */
    private val sockets = mutableListOf<RoomSocket>()

    /**
     * Disconnecting runs on the libGDX thread, the same thread the sockets were created on.
     */
    @AfterEach
    fun closeAll() = sockets.forEach { s -> Headless.onGdx { s.disconnect() } }

    /** A RoomSocket bound the way RoomScreen and RoomGameController bind it, reporting to an inbox. */
    private fun join(code: String, token: String, takeover: Boolean = false): Pair<RoomSocket, Inbox<Event>> {
        // Each socket gets its own inbox, so events seen by the host and by the guest can be
        // checked separately.
        val inbox = Inbox<Event>()
        val socket = Headless.onGdx {
            RoomSocket(SudokuApiClient.baseUrl, code).apply {
                onSynced = { inbox.put(Event("sync", it)) }
                onStarted = { inbox.put(Event("started")) }
                onMove = { r, c, d, correct, by -> inbox.put(Event("move", listOf(r, c, d, correct), by)) }
                onProgress = { _, cells, _, by -> inbox.put(Event("progress", cells, by)) }
                onFinished = { result, winner, _, scores -> inbox.put(Event("finished", Triple(result, winner, scores))) }
                onPlayerJoined = { inbox.put(Event("joined", it.userId)) }
                onPlayerLeft = { inbox.put(Event("left", it)) }
                onPlayerIdle = { id, _ -> inbox.put(Event("idle", id)) }
                onChat = { id, by -> inbox.put(Event("chat", id, by)) }
                onTakenOver = { inbox.put(Event("takenOver")) }
                onAlreadyConnected = { inbox.put(Event("already")) }
                onErrorMessage = { inbox.put(Event("error", it)) }
                onDisconnected = { inbox.put(Event("disconnected")) }
                connect(token, takeover)
            }
        }
        sockets += socket
        return socket to inbox
    }

    /**
     * Both helpers block until a matching event arrives and drop the events they skip over, so the
     * order of calls matters.
     */
    private fun Inbox<Event>.sync() = next { it.type == "sync" }.value as RoomSync
    private fun Inbox<Event>.event(type: String) = next { it.type == type }

    /** Hosts a room as RoomScreen does, joins both players and starts it; returns the running syncs. */
    private fun create(mode: String, custom: String? = null): RoomCreated = runBlocking {
        // A custom puzzle sends difficulty "custom"; the last argument is true only for
        // competitive mode; awaitCallback turns the success and failure callbacks into a
        // suspending result, and a failure is thrown as ApiException.
        AuthService.authenticated { token ->
            awaitCallback { ok, fail ->
                RoomApiClient.createRoom(if (custom == null) "easy" else "custom", mode, true, token, ok, fail, custom, mode == "competitive")
            }
        }
    }

    /**
     * Each triple holds a socket, its inbox and the sync that arrived after the start, host first
     * and guest second.
     */
    private fun startedRoom(mode: String): List<Triple<RoomSocket, Inbox<Event>, RoomSync>> {
        val guest = StandIn.register("Guest", apply = false)
        StandIn.register("Host")
        val created = create(mode)
        // The host joins with AuthService's token, so the room knows it as its creator and its
        // first sync reports isHost.
        val (host, hostInbox) = join(created.code, runBlocking { AuthService.accessToken() })
        assertTrue(hostInbox.sync().isHost)
        val (other, otherInbox) = join(created.code, guest.tokens.accessToken)
        val guestSync = otherInbox.sync()
        assertFalse(guestSync.isHost)
        // The room announces a joining player to the others only, so the host's inbox carries the
        // guest's user id.
        assertEquals(guestSync.youUserId, hostInbox.event("joined").value)
        // Only the host may start, and only once at least two members are in the room.
        Headless.onGdx { host.sendStart() }
        hostInbox.event("started")
        otherInbox.event("started")
        // The room answers the start with "started" followed by a fresh sync for each member, so
        // these syncs show the running state.
        return listOf(Triple(host, hostInbox, hostInbox.sync()), Triple(other, otherInbox, otherInbox.sync()))
    }

    /**
     * The cells without a given, in row order.
     */
    private fun emptyCells(sync: RoomSync) = (0 until 81).map { it / 9 to it % 9 }.filter { (r, c) -> !sync.grid.isGiven(r, c) }

    @Test
    fun `collab moves reach both players, mistakes count, chat echoes, the solved board finishes with cups, rematch and leave`() {
        val (host, guest) = startedRoom("collab")
        val sync = host.third
        assertEquals("running", sync.state)
        val cells = emptyCells(sync)
        val (r, c) = cells.first()
        val answer = sync.grid.solutionAt(r, c)
        // The guest enters a wrong digit, answer % 9 + 1, into the first empty cell.
        Headless.onGdx { guest.first.sendPlace(r, c, answer % 9 + 1) }
        // In collab both players receive the move, and it carries the guest's mistake count, now
        // 1.
        listOf(host, guest).forEach {
            val wrong = it.second.event("move")
            assertEquals(listOf(r, c, answer % 9 + 1, false), wrong.value)
            assertEquals(1, wrong.by?.mistakes)
        }
        Headless.onGdx { host.first.sendChat("gg") }
        // Chat goes to every member, the sender included.
        listOf(host, guest).forEach { assertEquals("gg", it.second.event("chat").value) }

        // The host fills every empty cell with its answer, overwriting the guest's wrong digit;
        // the last placement solves the shared board.
        cells.forEach { (row, col) -> Headless.onGdx { host.first.sendPlace(row, col, sync.grid.solutionAt(row, col)) } }
        val (result, winner, scores) = guest.second.event("finished").value as Triple<*, *, *>
        assertEquals("solved", result)
        assertNull(winner)
        val ranked = scores as List<*>
        // Ranking is by score, 10 per correct cell, so the host comes first; an easy room earns 1
        // cup.
        assertEquals(sync.youUserId, (ranked.first() as RoomMember).userId)
        assertEquals(1, (ranked.first() as RoomMember).cupsEarned)

        // A rematch is accepted from any member once the game has finished and at least two
        // members are connected; it deals a new puzzle and re-syncs everyone.
        Headless.onGdx { guest.first.sendRematch() }
        assertEquals("running", host.second.sync().state)
        // After leaving, the guest's user id reaches the host as player_left.
        Headless.onGdx { guest.first.leave() }
        assertEquals(guest.third.youUserId, host.second.event("left").value)
    }

    @Test
    fun `in a race the move goes to the mover, progress to the other, the first to solve wins`() {
        val (host, guest) = startedRoom("competitive")
        val sync = guest.third
        val cells = emptyCells(sync)
        cells.forEach { (row, col) -> Headless.onGdx { guest.first.sendPlace(row, col, sync.grid.solutionAt(row, col)) } }
        // The guest's own board receives its moves, and the first one is correct.
        assertTrue((guest.second.event("move").value as List<*>)[3] as Boolean)
        val seen = mutableListOf<Event>()
        // Keeps every event the host saw up to the finish, so the next lines can check what did
        // and did not arrive.
        val (result, winner, _) = host.second.next { seen += it; it.type == "finished" }.value as Triple<*, *, *>
        assertEquals("solved" to guest.third.youUserId, result to winner)
        // The host's own board never receives the guest's moves, only their progress.
        assertTrue(seen.none { it.type == "move" })
        val progress = seen.first { it.type == "progress" }
        assertEquals(guest.third.youUserId, progress.by?.userId)
        // The first progress mask follows one correct placement, and givens read as '0', so it
        // holds exactly one '1'.
        assertEquals(1, (progress.value as String).count { it == '1' })
    }

    @Test
    fun `a held seat shows on the active room after a drop, and leaving gives it up`() {
        val (host, guest) = startedRoom("collab")
        // A dropped connection keeps the seat and tells the others the player is idle.
        Headless.onGdx { host.first.disconnect() }
        assertEquals(host.third.youUserId, guest.second.event("idle").value)
        // RoomSeat reads the seat of AuthService's account, which is the host; seconds remaining
        // are given only while the seat is disconnected.
        val held = runBlocking { RoomSeat.active() }
        assertNotNull(held)
        assertEquals(host.third.code, held!!.code)
        assertNotNull(held.secondsRemaining)
        // Giving up the held seat removes the host, and the guest sees player_left.
        runBlocking { RoomSeat.leave() }
        assertEquals(host.third.youUserId, guest.second.event("left").value)
        assertNull(runBlocking { RoomSeat.active() })
    }

    @Test
    fun `a second device gets already connected, then takes the seat over`() {
        val (host, _) = startedRoom("collab")
        val firstDevice = AuthService.deviceId
        // Without a stored device id, init is expected to make a new one, so the same account
        // connects as a second device.
        StandIn.store.remove("device_id")
        AuthService.init(StandIn.store, "second", "desktop")
        try {
            val token = runBlocking { AuthService.accessToken() }
            // A socket from another session, sent without takeover, is closed with
            // already_connected.
            assertEquals("already", join(host.third.code, token).second.next { it.type == "already" }.type)
            // With takeover the new socket gets the seat and a running sync, and the host's old
            // socket is told it was taken over.
            val (_, second) = join(host.third.code, token, takeover = true)
            assertEquals("running", second.sync().state)
            host.second.event("takenOver")
        } finally {
            // Puts the first device id back so later tests run as the first device again.
            StandIn.store.put("device_id", firstDevice)
        }
    }

    @Test
    fun `a custom puzzle hosts a room, an unsolvable one and an unknown room code are refused`() {
        StandIn.register("Lost")
        val puzzle = "400065008020080390007904100052406701008000960103798025071040039030809640000003512"
        assertTrue(create("collab", puzzle).grid.isCustom)
        // Two 1s in row 0 can never be solved, so the room service refuses the puzzle with 422.
        val refused = assertThrows<ApiException> { create("collab", "11" + "0".repeat(79)) }
        assertEquals(422, refused.statusCode)
        assertFalse(refused.isConnectivityFailure())
        // Rooms are looked up by code; an unknown code is answered with an error message on the
        // open socket.
        val (_, inbox) = join("ZZZZ", runBlocking { AuthService.accessToken() })
        assertEquals("No room with code ZZZZ", inbox.event("error").value)
        // Nothing else, such as a disconnect, may arrive within a second after the refusal.
        assertNull(inbox.poll(1000), "the refusal keeps the socket open")
    }
}

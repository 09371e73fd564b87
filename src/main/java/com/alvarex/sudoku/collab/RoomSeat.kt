package com.alvarex.sudoku.collab

import com.badlogic.gdx.Gdx
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.auth.NotAuthenticatedException
import com.alvarex.sudoku.auth.ServerUnreachableException
import com.alvarex.sudoku.net.awaitCallback
import com.alvarex.sudoku.net.gdxLaunch
import kotlinx.coroutines.Job

/**
 * The player's room seat: fetching the active room and giving the seat up, either awaited
 * or in the background. A background give-up is remembered so the next fetch waits for it.
 */
object RoomSeat {

  /** The last give-up issued, so whoever fetches the seat next can wait it out. */
  private var leaving: Job? = null

  /** The player's active room, fetched once any pending give-up has finished. */
  @Throws(NotAuthenticatedException::class, ServerUnreachableException::class)
  suspend fun active(): ActiveRoom? {
    // Waits out the last background give-up so the fetch can't report a seat that is being given
    // up. This returns at once if it already finished.
    leaving?.join()
    return AuthService.authenticated { token ->
      awaitCallback { onSuccess, onFailure ->
        RoomApiClient.activeRoom(token, onSuccess, onFailure)
      }
    }
  }

  /** Give the seat up. Returns the server's answer. */
  @Throws(NotAuthenticatedException::class, ServerUnreachableException::class)
  suspend fun leave(): String? = AuthService.authenticated { token ->
    awaitCallback { onSuccess, onFailure ->
      RoomApiClient.leaveActiveRoom(token, onSuccess, onFailure)
    }
  }

  /**
   * Give the seat up without waiting for it. The launched job is kept in [leaving] so that
   * [active] waits for it before fetching.
   */
  fun leaveInBackground() {
    // Replaces any earlier job, so only the latest give-up is waited for.
    leaving = gdxLaunch {
      try {
        // A failure must not escape the launched job; it is logged and the fetch still goes ahead.
        leave()
      } catch (e: Exception) {
        // Best effort: a failed give-up is only logged.
        Gdx.app.error("RoomSeat", "Couldn't give up the seat; it will lapse on its own", e)
      }
    }
  }
}

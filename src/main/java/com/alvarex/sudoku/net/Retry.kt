package com.alvarex.sudoku.net

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer

/**
 * Retry schedule: up to a fixed number of attempts in total; every failure
 * that [shouldRetry] accepts, while attempts remain, schedules the next
 * attempt [delaySeconds] later. A result goes to [onResult], the final
 * failure to [onError].
 *
 * Both callbacks are posted to the LibGDX main thread.
 */
object Retry {
    /**
     * @param maxAttempts total number of attempts, the first included
     * @param delaySeconds wait between attempts — a fixed interval, never growing
     * @param shouldRetry which failures schedule another attempt; a rejected
     *   failure goes to [onError] unchanged
     * @param attempt receives the 1-based number of the attempt being started and
     *   the result/error callbacks, one of which it must eventually call
     */
    fun <T> start(
        maxAttempts: Int,
        delaySeconds: Float,
        onResult: (T) -> Unit,
        onError: (Throwable) -> Unit,
        shouldRetry: (Throwable) -> Boolean = { true },
        attempt: (attemptNumber: Int, onResult: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit,
    ) {
        runAttempt(attempt, onResult, maxAttempts, shouldRetry, onError, delaySeconds, attemptNumber = 1)
    }

    /**
     * Internal so RetryAttemptTask can re-enter here with the next attempt number.
     */
    internal fun <T> runAttempt(
        attempt: (Int, (T) -> Unit, (Throwable) -> Unit) -> Unit,
        onResult: (T) -> Unit,
        maxAttempts: Int,
        shouldRetry: (Throwable) -> Boolean,
        onError: (Throwable) -> Unit,
        delaySeconds: Float,
        attemptNumber: Int,
    ) {
        // A success is never retried. Both outcomes are posted, so the retry decision and the
        // callbacks run on the main thread even when attempt answers from another thread.
        attempt(
            attemptNumber,
            { result -> Gdx.app.postRunnable { onResult(result) } },
            { error ->
                Gdx.app.postRunnable {
                    // Attempt numbers are 1-based: with maxAttempts = 3, the third failure goes to
                    // onError. A maxAttempts of 1 or less never retries. shouldRetry is not
                    // consulted on the last attempt.
                    if (attemptNumber >= maxAttempts || !shouldRetry(error)) {
                        onError(error)
                    } else {
                        // Fixed delay. The task runs the next attempt with attemptNumber + 1.
                        Timer.schedule(
                            RetryAttemptTask(
                                attemptNumber = attemptNumber,
                                attempt = attempt,
                                onResult = onResult,
                                maxAttempts = maxAttempts,
                                shouldRetry = shouldRetry,
                                onError = onError,
                                delaySeconds = delaySeconds,
                            ),
                            delaySeconds,
                        )
                    }
                }
            },
        )
    }
}

/*
 * Timer task that fires after the retry delay and starts the next attempt through
 * Retry.runAttempt, passing every setting unchanged.
 */
package com.alvarex.sudoku.net

import com.badlogic.gdx.utils.Timer

internal class RetryAttemptTask<T>(
    private val attemptNumber: Int,
    private val attempt: (Int, (T) -> Unit, (Throwable) -> Unit) -> Unit,
    private val onResult: (T) -> Unit,
    private val maxAttempts: Int,
    private val shouldRetry: (Throwable) -> Boolean,
    private val onError: (Throwable) -> Unit,
    private val delaySeconds: Float,
) : Timer.Task() {
    override fun run() {
        // The increment is what lets runAttempt reach maxAttempts and stop; a task built after
        // attempt 2 runs attempt 3.
        Retry.runAttempt(attempt, onResult, maxAttempts, shouldRetry, onError, delaySeconds, attemptNumber + 1)
    }
}

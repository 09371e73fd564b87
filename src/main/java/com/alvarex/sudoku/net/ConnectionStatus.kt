package com.alvarex.sudoku.net

import com.alvarex.sudoku.i18n.tr

/**
 * Process-wide connection state: flags the server as currently unreachable
 * and holds the action that retries the failed request.
 */
object ConnectionStatus {
    /**
     * Read on each access, so it follows the current language.
     */
    val DEFAULT_MESSAGE: String
        get() = tr("connection.unreachable")

    var message: String? = null
        private set

    private var retryAction: (() -> Unit)? = null

    /**
     * Set while a retry is in flight, so that repeated [retry] calls don't
     * start the action again until the next report or [clear].
     */
    private var retrying: Boolean = false

    val isRetrying: Boolean
        get() = retrying

    /**
     * Replaces any earlier retry action and re-arms retry, even while an earlier retry is still in
     * flight.
     */
    fun reportUnreachable(message: String = DEFAULT_MESSAGE, retry: () -> Unit) {
        this.message = message
        this.retryAction = retry
        retrying = false
    }

    fun clear() {
        message = null
        retryAction = null
        retrying = false
    }

    /** Runs the retry action at most once per report (see [retrying]). */
    fun retry() {
        if (retrying) return
        val action = retryAction ?: return
        // Set before the action runs, so a retry call made from inside it returns early.
        retrying = true
        action()
    }
}

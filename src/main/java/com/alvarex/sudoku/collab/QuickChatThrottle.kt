package com.alvarex.sudoku.collab

/**
 * Client-side pacing for quick-chat sends: after a granted send, further sends are refused until
 * [cooldownMs] has passed. The [clock] is injectable so the cooldown can be driven without sleeping.
 */
class QuickChatThrottle(
    private val cooldownMs: Long,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Null means nothing has been sent yet, so it is ready.
     */
    private var lastSentAt: Long? = null

    /** Whether enough time has passed since the last granted send for another one to be allowed. */
    val isReady: Boolean
        get() = lastSentAt?.let { clock() - it >= cooldownMs } ?: true

    /** Records a send opportunity and reports whether it may proceed. */
    fun tryAcquire(): Boolean {
        // Refused calls leave the window alone. With cooldownMs 3000 and a send at 1000, a call at
        // 3999 is refused and one at 4000 passes.
        if (!isReady) return false
        lastSentAt = clock()
        return true
    }

    /** Drops the window, so the next [tryAcquire] passes regardless of what was timed before. */
    fun reset() {
        lastSentAt = null
    }
}

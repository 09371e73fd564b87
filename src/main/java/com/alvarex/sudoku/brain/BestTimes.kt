package com.alvarex.sudoku.brain

// Pure best-times logic over injected load/save functions.
class BestTimes(
    private val load: (key: String) -> Int,
    private val save: (key: String, seconds: Int) -> Unit,
) {
    data class Result(val best: Int, val isNewBest: Boolean, val hadPrevious: Boolean)

    /** Reads the stored best for (mode, difficulty, autoNotes), or null if none. */
    fun best(mode: String, difficulty: String, autoNotes: Boolean): Int? {
        val b = load(prefKey(mode, difficulty, autoNotes))
        // Values outside 1..MAX_SECONDS (0, negatives, over a day) read as no record, so a loader
        // returning 0 for a missing key means "none".
        return if (b in 1..MAX_SECONDS) b else null
    }

    /**
     * Records a completed time and reports whether it beat the stored best.
     * When it does not, the previous best is returned unchanged and not overwritten.
     */
    fun record(mode: String, difficulty: String, autoNotes: Boolean, seconds: Int): Result {
        val before = best(mode, difficulty, autoNotes)
        // A tie is not a new best: 90 against a stored 90 saves nothing.
        val isNew = before == null || seconds < before
        if (isNew) save(prefKey(mode, difficulty, autoNotes), seconds)
        // The !! holds because isNew is false only when before is non-null.
        return Result(best = if (isNew) seconds else before!!, isNewBest = isNew, hadPrevious = before != null)
    }

    // stat key: "<mode>-<difficulty>-<clean|assisted>"
    companion object {
        const val MAX_SECONDS = 86_400

        fun key(mode: String, difficulty: String, autoNotes: Boolean) =
            "$mode-$difficulty-${if (autoNotes) "assisted" else "clean"}"

        /**
         * For example, ("solo", "easy", false) gives "best_time.solo-easy-clean".
         */
        private fun prefKey(mode: String, difficulty: String, autoNotes: Boolean) =
            "best_time.${key(mode, difficulty, autoNotes)}"
    }
}

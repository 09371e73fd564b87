/*
 * Checks that BestTimes keeps one time per mode, difficulty and assistance key, using a map as its
 * load and save functions, where load returning 0 means no time is stored.
 */
package com.alvarex.sudoku.brain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BestTimesTest {
    @Test
    fun `record keeps the lowest time per mode, difficulty and assistance`() {
        val store = mutableMapOf<String, Int>()
        val times = BestTimes(load = { store[it] ?: 0 }, save = { k, v -> store[k] = v })
        assertEquals(BestTimes.Result(120, isNewBest = true, hadPrevious = false), times.record("solo", "easy", false, 120))
        assertEquals(BestTimes.Result(120, isNewBest = false, hadPrevious = true), times.record("solo", "easy", false, 120))
        assertEquals(BestTimes.Result(90, isNewBest = true, hadPrevious = true), times.record("solo", "easy", false, 90))
        assertEquals(BestTimes.Result(200, isNewBest = true, hadPrevious = false), times.record("solo", "easy", true, 200))
        // Only two keys exist because the equal 120 and the slower times were never saved over the
        // faster 90.
        assertEquals(mapOf("best_time.solo-easy-clean" to 90, "best_time.solo-easy-assisted" to 200), store)
    }
}

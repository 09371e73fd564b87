/*
 * Steps SolverSession through a hard puzzle and checks every suggested step against a solution
 * from the plain backtracking solve in the test support file. next alternates between suggesting a
 * step and applying it until it reports Solved, and back is checked once, after the first applied
 * step.
 */
package com.alvarex.sudoku.solver

import com.alvarex.sudoku.parseGrid
import com.alvarex.sudoku.solve
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SolverSessionTest {
    private val puzzle = "000900050001706009037408000000080000000200900000000026495061800080000000006009010"

    @Test
    fun `steps a hard puzzle to the end, every step agreeing with the solution, and prev undoes`() {
        // solve fills the parsed grid in place, so this grid becomes the solution.
        val solution = parseGrid(puzzle).also { assertTrue(solve(it)) }
        val session = SolverSession(parseGrid(puzzle))
        val used = mutableSetOf<Technique>()
        while (true) {
            val outcome = session.next()
            if (outcome == SolverOutcome.Solved) break
            val step = (outcome as SolverOutcome.Suggested).step
            used += step.technique
            val before = session.values()
            // The second next applies the step that was just suggested.
            assertTrue(session.next() is SolverOutcome.Applied)
            step.placements.forEach { assertEquals(solution[it.row][it.col], it.digit) }
            step.eliminations.forEach { assertTrue(solution[it.row][it.col] != it.digit, "$step removes the answer") }
            // Only after the first applied step: back must return the same suggestion and restore
            // the earlier values, and next then applies it again.
            if (session.appliedCount == 1) {
                assertEquals(SolverOutcome.Suggested(step), session.back())
                assertArrayEquals(before, session.values())
                session.next()
            }
        }
        assertArrayEquals(solution, session.values())
        // The puzzle must need an X-wing, so the test also shows that the technique is reached.
        assertTrue(Technique.X_WING in used, "techniques used: $used")
    }
}

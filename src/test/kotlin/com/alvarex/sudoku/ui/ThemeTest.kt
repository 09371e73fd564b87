/*
 * Selects every combination of theme, brightness and highlight and reads every colour getter by
 * reflection, so a colour missing from the shipped colors JSON fails the test. It also checks that
 * text contrasts with the background in the expected direction.
 */
package com.alvarex.sudoku.ui

import com.alvarex.sudoku.Headless
import com.badlogic.gdx.graphics.Color
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThemeTest {
    @Test
    fun `every theme, brightness and highlight resolves every colour the code reads from the shipped colors json`() {
        Headless.start()
        // Colour properties of the Theme object compile to get methods without parameters; the
        // count check makes sure the filter matched the colours at all.
        val getters = Theme::class.java.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 && it.returnType == Color::class.java }
        assertTrue(getters.size > 40)
        for (name in ThemeName.entries) for (brightness in Brightness.entries) for (highlight in HighlightName.entries) {
            Theme.select(name, brightness, highlight)
            getters.forEach { it.invoke(Theme) }
            assertTrue(Theme.playerColors.isNotEmpty())
            val text = Theme.textPrimary
            val ground = Theme.bgBottom
            // Light text on dark grounds, dark on light.
            val lighter = text.r + text.g + text.b > ground.r + ground.g + ground.b
            assertTrue(lighter == (brightness == Brightness.DARK), "$name $brightness")
        }
    }
}

/*
 * Checks the translation catalogs under i18n against the English one and drives Strings.select and
 * tr through language switches. Strings is global, so each test switches back to English
 * afterwards.
 */
package com.alvarex.sudoku.i18n

import com.alvarex.sudoku.Headless
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class StringsTest {
    /**
     * Reads the shipped JSON through Gdx.files, which needs the headless app started first, and
     * maps each entry name to its text.
     */
    private fun catalog(language: Language): Map<String, String> =
        JsonReader().parse(Gdx.files.internal("i18n/${language.code}.json")).associate { it.name to it.asString() }

    /**
     * Matches single-digit placeholders such as {0} or {3}; {10} would not match.
     */
    private fun placeholders(text: String) = Regex("""\{\d}""").findAll(text).map { it.value }.toSet()

    @AfterEach
    fun back() = Strings.select(Language.ENGLISH)

    @Test
    fun `every catalog holds every English key with the same placeholders`() {
        Headless.start()
        val english = catalog(Language.ENGLISH)
        for (language in Language.entries) {
            val other = catalog(language)
            // The keys must match exactly, so an extra key in another language fails the test as
            // much as a missing one.
            assertEquals(english.keys, other.keys, language.name)
            english.forEach { (key, text) -> assertEquals(placeholders(text), placeholders(other.getValue(key)), "${language.code} $key") }
        }
    }

    @Test
    fun `switching languages translates and fills placeholders, unknown keys fall back`() {
        Headless.start()
        Strings.select(Language.SPANISH)
        // {0} in the Spanish text is filled with 2.
        assertEquals("Versión 2", tr("welcome.version", 2))
        assertEquals("Español", Language.SPANISH.displayName)
        for (language in Language.entries - Language.ENGLISH) {
            Strings.select(language)
            // Every language other than English must give this key a text that differs from the
            // English one.
            assertNotEquals(catalog(Language.ENGLISH)["settings.tabSound"], tr("settings.tabSound"), language.name)
        }
        // An unknown key comes back as the key itself.
        assertEquals("no.such.key", tr("no.such.key"))
    }
}

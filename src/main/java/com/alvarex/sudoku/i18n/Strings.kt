package com.alvarex.sudoku.i18n

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.JsonReader

/**
 * Resolves localized text from flat JSON catalogs under `i18n/<code>.json`.
 * The default catalog is always loaded as a fallback, so a translation that lacks
 * a key renders the default language's text instead of a raw key.
 */
object Strings {
    private const val DIRECTORY = "i18n"

    /** The active language. */
    var current: Language = Language.DEFAULT
        private set
    private val catalogs = mutableMapOf<Language, Map<String, String>>()

    /** Switch languages, loading its catalog up front. */
    fun select(language: Language) {
        current = language
        catalog(language)
        catalog(Language.DEFAULT) // fallback
    }

    /** `{0}`, `{1}`, ... placeholders are replaced with [args]. */
    fun get(key: String, vararg args: Any?): String {
        // Active catalog first, then the default, then the raw key, so lookups never return null.
        var text = catalog(current)[key] ?: catalog(Language.DEFAULT)[key] ?: key
        // Placeholders are filled by index and null becomes empty: "{0}/{1}" with (3, 9) gives
        // "3/9".
        args.forEachIndexed { i, a -> text = text.replace("{$i}", a?.toString().orEmpty()) }
        return text
    }

    /** A language's name from its own catalog, or its code if the catalog lacks one. */
    internal fun nameOf(language: Language): String =
        catalog(language)["language.name"] ?: language.code

    /**
     * Cached on first use, empty maps included, so a missing or unparsable catalog is never
     * reloaded.
     */
    private fun catalog(language: Language): Map<String, String> = catalogs.getOrPut(language) {
        load(language)
    }

    private fun load(language: Language): Map<String, String> {
        val path = "$DIRECTORY/${language.code}.json"
        val handle = Gdx.files.internal(path)
        if (!handle.exists()) {
            Gdx.app.error("Strings", "No catalog at $path — falling back to ${Language.DEFAULT.code}")
            return emptyMap()
        }
        // Malformed JSON yields an empty catalog rather than throwing, leaving lookups to the
        // fallback.
        return runCatching {
            val root = JsonReader().parse(handle.readString("UTF-8"))
            buildMap {
                var v = root.child
                while (v != null) {
                    val name = v.name
                    // Keys starting with "_" are skipped; only string values are kept.
                    if (name != null && !name.startsWith("_") && v.isString) put(name, v.asString())
                    v = v.next
                }
            }
        }.getOrElse {
            Gdx.app.error("Strings", "Couldn't parse $path", it)
            emptyMap()
        }
    }
}

/** Shorthand for [Strings.get]. */
fun tr(key: String, vararg args: Any?): String = Strings.get(key, *args)

package com.alvarex.sudoku.i18n

/**
 * The languages the app ships.
 */
enum class Language(val code: String) {
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    GERMAN("de"),
    PORTUGUESE("pt");

    /** Name of the language, as its own catalog gives it. */
    val displayName: String get() = Strings.nameOf(this)

    companion object {
        val DEFAULT = ENGLISH

        // Case-insensitive match; an unknown or empty code falls back to DEFAULT instead of
        // failing.
        fun fromCode(code: String): Language =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: DEFAULT
    }
}

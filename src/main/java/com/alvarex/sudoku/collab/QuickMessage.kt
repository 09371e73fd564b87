package com.alvarex.sudoku.collab

/**
 * One canned chat line: its id and the player-facing text in each available language.
 */
data class QuickMessage(val id: String, private val texts: Map<String, String>) {

    /**
     * The text for [languageCode], falling back to English, then to any available text, and
     * finally to the id itself.
     */
    fun textIn(languageCode: String): String = texts[languageCode]
        ?: texts[FALLBACK_LANGUAGE]
        ?: texts.values.firstOrNull()
        ?: id

    private companion object {
        /**
         * Used only when the requested language has no entry. A map without it falls back to any
         * text.
         */
        const val FALLBACK_LANGUAGE = "en"
    }
}

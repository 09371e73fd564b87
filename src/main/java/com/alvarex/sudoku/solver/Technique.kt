package com.alvarex.sudoku.solver

import com.alvarex.sudoku.i18n.tr

// ─────────────────────────────── TIPOS ──────────────────────────────────────

/** Técnicas resolubles, ordenadas de más fácil a más difícil. */
enum class Technique(val key: String, val aboutOneDigit: Boolean = false) {
    /**
     * key builds the "solver.technique.<key>" and "solver.detail.<key>" translation keys.
     * aboutOneDigit lets a hint report the step's single digit.
     */
    NAKED_SINGLE("nakedSingle", aboutOneDigit = true),
    HIDDEN_SINGLE("hiddenSingle", aboutOneDigit = true),
    NAKED_PAIR("nakedPair"),
    HIDDEN_PAIR("hiddenPair"),
    POINTING("pointing", aboutOneDigit = true),
    BOX_LINE("boxLine", aboutOneDigit = true),
    X_WING("xWing", aboutOneDigit = true),
    NAKED_TRIPLE("nakedTriple"),
    HIDDEN_TRIPLE("hiddenTriple"),
    SWORDFISH("swordfish", aboutOneDigit = true),
    Y_WING("yWing"),
    /** Cadena alterna de un solo dígito. */
    X_CHAIN("xChain", aboutOneDigit = true),
    /** Cadena alterna coloreada. */
    MULTI_COLOUR("multiColour", aboutOneDigit = true),
    /** Cadena de celdas bivalor. */
    XY_CHAIN("xyChain"),
    ;

    /** Título traducido de la técnica. */
    val label: String get() = tr("solver.technique.$key")

}

package com.alvarex.sudoku.solver

import com.alvarex.sudoku.i18n.tr

/**
 * Uno de los pasos que el solver propone: las celdas que motivaron la deducción, lo que
 * PONE el paso y lo que solo ELIMINA como candidatos.
 */
data class SolverStep(
    val technique: Technique,
    /** Celdas que lo justifican: la desnuda, las de la pareja, el cuerpo del X-Wing… */
    val subject: List<CellRef>,
    /** Dígitos que pone o elimina. */
    val digits: List<Int>,
    val units: List<UnitRef> = emptyList(),
    /** Celdas que reciben un dígito. */
    val placements: List<Placement> = emptyList(),
    /** Candidatos retirados. */
    val eliminations: List<Elimination> = emptyList(),
    /** Candidatos relevantes para la jugada, se marquen o no se toquen. */
    val patternMarks: List<CandidateMark> = emptyList(),
    /** Enlaces que justifican un encadenamiento, en orden. */
    val links: List<Link> = emptyList(),
    /** Variante del texto de la técnica; se añade como sufijo a la clave del detalle. */
    val variant: String? = null,
) {
    /** Titular corto ("Par desnudo"), para el panel. */
    val title: String get() = technique.label

    /** Explicación autónoma ("Las celdas b2 y h7 son…"), con celdas y dígitos ya resueltos. */
    val detail: String
        get() {
            // A null variant adds nothing, giving "solver.detail.<key>"; variant "a" gives
            // "solver.detail.<key>.a", so each variant needs its own translation string.
            val suffix = variant?.let { ".$it" }.orEmpty()
            return tr(
                "solver.detail.${technique.key}$suffix",
                cellsLabel,
                digits.joinToString(", "),
                units.joinToString(", ") { it.label },
            )
        }

    /** Las celdas por su nombre ("b2, h7"), recortadas por legibilidad. */
    private val cellsLabel: String
        get() {
            val listed = subject.take(MAX_NAMED_CELLS).joinToString(", ") { it.label }
            // With 8 subject cells, only the first six are named, followed by ", …"; six or fewer
            // are listed in full.
            return if (subject.size > MAX_NAMED_CELLS) "$listed, …" else listed
        }

    /** Frase de una línea para la lista: cuántos dígitos pone o cuántos candidatos retira. */
    val summary: String
        get() = when {
            // Placements take precedence over eliminations; a step with neither falls through to
            // removeMany with a count of 0.
            placements.size == 1 -> tr("solver.summary.placeOne")
            placements.isNotEmpty() -> tr("solver.summary.placeMany", placements.size)
            eliminations.size == 1 -> tr("solver.summary.removeOne")
            else -> tr("solver.summary.removeMany", eliminations.size)
        }

    /**
     * Qué mostrar del paso:
     *
     *  1. las celdas que lo justifican, con el papel de su marca o [HintRole.PATTERN];
     *  2. las que reciben un dígito;
     *  3. las que solo pierden candidatos, si no aparecen ya en las anteriores.
     */
    val hint: SolverHint
        get() {
            val placed = placements.map { CellRef(it.row, it.col) }.toSet()
            val removedAt = eliminations.map { CellRef(it.row, it.col) }.toSet()

            val cells = buildList {
                // distinct() highlights a repeated subject cell once. Its role comes from the
                // first pattern mark at that cell, or PATTERN if none.
                subject.distinct().forEach {
                    val marked = patternMarks.firstOrNull { m -> m.row == it.row && m.col == it.col }
                    add(CellHighlight(it.row, it.col, marked?.role ?: HintRole.PATTERN))
                }
                // A subject cell that is also placed gets two highlights, PATTERN or its mark
                // role, then PLACE.
                placed.forEach { add(CellHighlight(it.row, it.col, HintRole.PLACE)) }
                (removedAt - placed - subject.toSet()).forEach {
                    add(CellHighlight(it.row, it.col, HintRole.ELIMINATE))
                }
            }

            // Not deduplicated, so a pattern mark can repeat a candidate that is also placed or
            // eliminated.
            val markedCells = patternMarks +
                placements.map { CandidateMark(it.row, it.col, it.digit, HintRole.PLACE) } +
                eliminations.map { CandidateMark(it.row, it.col, it.digit, HintRole.ELIMINATE) }

            // Dígitos fantasma en las celdas que se ponen.
            val ghosts = placements.map { GhostDigit(it.row, it.col, it.digit) }

            // 0 means no concerned digit. That happens when the technique is not single-digit or
            // the step lists zero or several digits.
            val concerned = if (technique.aboutOneDigit) digits.singleOrNull() ?: 0 else 0

            return SolverHint(units, cells, markedCells, ghosts, links, concerned)
        }

    private companion object {
        /** Celdas que se nombran en el detalle antes de recortar. */
        const val MAX_NAMED_CELLS = 6
    }
}

/*
 * A scene2d actor that draws a 9×9 Sudoku board and turns taps into row and column callbacks.
 * Callers push state in through the setters (grid, selection, peer selections, notes visibility,
 * active digit, solver hint), and draw reads it every frame. draw paints fixed layers from bottom
 * to top: frame panel, block tint, same-digit tint, error tint, hint overlay, digits and notes,
 * ghosts and candidate chips, grid lines, hint frames, peer outlines, then the local selection.
 * Rows count from the top while libGDX y grows upward, so every cell rectangle uses y + height -
 * (row + 1) * cell. The scratch Color and GlyphLayout fields are reused by every helper.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.alvarex.sudoku.brain.SudokuGrid
import com.alvarex.sudoku.solver.HintRole
import com.alvarex.sudoku.solver.SolverHint
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.sqrt

class SudokuBoard(private val assets: Assets) : Actor() {

    private var grid: SudokuGrid = SudokuGrid.empty()
    /**
     * Zero means no digit is highlighted; highlightDigit falls back to this value only when the
     * hint gives no focus digit.
     */
    private var activeDigit = 0
    private var notesVisible = true
    var onCellTapped: ((row: Int, col: Int) -> Unit)? = null

    /**
     * -1 in either coordinate means no local selection; draw outlines the cell only when both
     * values are in 0..8.
     */
    private var selectedRow = -1
    private var selectedCol = -1
    /**
     * A nonzero hint focus digit wins over the active digit: focus 5 with active 3 gives 5, while
     * a null hint or focus 0 gives 3.
     */
    private fun highlightDigit(): Int = (solverHint?.focusDigit ?: 0).takeIf { it != 0 } ?: activeDigit

    data class PeerSelection(val row: Int, val col: Int, val playerSlot: Int)

    /** Peers' selections, drawn as colored outlines on top of their cell (multiplayer). */
    private var peerSelections: List<PeerSelection> = emptyList()

    /**
     * Keys come from markKey. A present key makes drawNotes skip that pencil digit, because
     * drawCandidateMark draws it as a chip instead.
     */
    private val markRoles = HashMap<Int, HintRole>()

    /**
     * Keyed by row * 9 + col, so row 2, col 4 is 22; the frame loop in draw decodes it with idx /
     * 9 and idx % 9. isHintCell also uses it to keep same-digit tints off hint cells.
     */
    private val hintCells = HashMap<Int, HintRole>()

    /** Elapsed seconds since the current hint was shown, driving the hint pulse. */
    private var hintAge = 0f

    private var solverHint: SolverHint? = null

    /**
     * Resets the pulse clock and rebuilds both lookup maps from scratch. A null hint leaves them
     * empty. If two entries share a key, the later role overwrites the earlier one.
     */
    fun setSolverHint(hint: SolverHint?) {
        solverHint = hint
        hintAge = 0f
        markRoles.clear()
        hint?.marks?.forEach { markRoles[markKey(it.row, it.col, it.digit)] = it.role }
        hintCells.clear()
        hint?.cells?.forEach { hintCells[it.row * 9 + it.col] = it.role }
    }

    private val layout = GlyphLayout()
    /**
     * Scratch color that fill, linkLine and digit drawing overwrite each time, so a caller must
     * set it just before each use.
     */
    private val tmp = Color()
    private val peerColor = Color()
    /**
     * Shared by hint frames, ghost digits and chip fills and text; each use sets all four channels
     * first.
     */
    private val hintColor = Color()

    fun setGrid(newGrid: SudokuGrid) { grid = newGrid }
    fun setSelection(row: Int, col: Int) { selectedRow = row; selectedCol = col }
    fun clearSelection() { selectedRow = -1; selectedCol = -1 }
    fun setPeerSelections(selections: List<PeerSelection>) { peerSelections = selections }
    fun setNotesVisible(visible: Boolean) { notesVisible = visible }
    fun setActiveDigit(digit: Int) { activeDigit = digit }

    /**
     * Width / 9 sizes both axes. Tap y is measured from the bottom, so height - y gives the
     * distance from the top. With width and height 450, a tap at (130, 440) gives col 2 and row 0.
     * coerceIn keeps edge taps inside 0..8, and a zero width returns before dividing.
     */
    init {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                val cell = width / 9f
                if (cell <= 0f) return
                val col = floor(x / cell).toInt().coerceIn(0, 8)
                val rowFromTop = floor((height - y) / cell).toInt().coerceIn(0, 8)
                Audio.playClick()
                onCellTapped?.invoke(rowFromTop, col)
            }
        })
    }

    override fun act(delta: Float) {
        super.act(delta)
        // The age grows only while a hint is shown, and setSolverHint sets it back to zero, so
        // each new hint starts its pulse at the same phase.
        if (solverHint != null) hintAge += delta
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Parent alpha times this actor's alpha; every layer is scaled by it.
        val a = parentAlpha * color.a
        val cell = width / 9f

        // Board frame panel, drawn slightly larger than the grid.
        tmp.set(Color.WHITE); tmp.a = a; batch.color = tmp
        // The panel extends 10 units past each edge of the grid.
        assets.boardPanel.draw(batch, x - 10f, y - 10f, width + 20f, height + 20f)

        // Alternating 3×3-block tint.
        for (br in 0..2) for (bc in 0..2) {
            // Tints the four blocks whose block row plus block column is odd, giving a
            // checkerboard. The pattern is symmetric, so counting block rows from the bottom gives
            // the same result.
            if ((br + bc) % 2 == 1) {
                fill(batch, x + bc * 3f * cell, y + br * 3f * cell, 3f * cell, 3f * cell, Theme.boardCellAlt, a)
            }
        }

        // Same-digit tint runs before error/hint tints so those read on top.
        val hi = highlightDigit()
        if (hi != 0) {
            for (r in 0..8) for (c in 0..8) {
                // Error and hint cells keep only their own tint instead of blending it with the
                // same-digit tint.
                if (isErrorCell(r, c) || isHintCell(r, c)) continue
                if (grid.valueAt(r, c) == hi) {
                    fillCell(batch, r, c, cell, Theme.boardHighlightSame, a)
                } else if (notesVisible && grid.valueAt(r, c) == 0 && grid.notesAt(r, c).contains(hi)) {
                    fillCell(batch, r, c, cell, Theme.boardHighlightNoteCandidate, a)
                }
            }
        }

        for (r in 0..8) for (c in 0..8) {
            if (isErrorCell(r, c)) fillCell(batch, r, c, cell, Theme.boardHighlightError, a)
        }

        // Hint overlay: unit tints, then pulsing role-colored cells, then link lines.
        val hint = solverHint
        // The sine maps from -1..1 to 0..1 and then to PULSE_FLOOR..1. sin = -1 gives 0.55, sin =
        // 0 gives 0.775, and sin = 1 gives 1.
        val pulse = PULSE_FLOOR + (1f - PULSE_FLOOR) * (0.5f + 0.5f * MathUtils.sin(hintAge * PULSE_SPEED))
        if (hint != null) {
            for (unit in hint.units) {
                for (cr in unit.cells) fillCell(batch, cr.row, cr.col, cell, Theme.solverUnit, a)
            }
            // Hint cells pulse in their role color.
            for (hc in hint.cells) {
                fillCell(batch, hc.row, hc.col, cell, roleColor(hc.role), a * pulse)
            }
            // Chain links drawn as lines from the source cell to the target cell.
            for (link in hint.links) {
                // Endpoints are cell centres, with the row flipped to screen y in the same way as
                // fillCell.
                val half = cell * 0.5f
                linkLine(batch,
                    x + link.from.col * cell + half, y + height - link.from.row * cell - half,
                    x + link.to.col * cell + half, y + height - link.to.row * cell - half,
                    cell, a,
                )
            }
        }

        for (r in 0..8) for (c in 0..8) {
            val value = grid.valueAt(r, c)
            if (value != 0) {
                val font = assets.fontNumber
                val isGiven = grid.isGiven(r, c)
                val baseColor = if (isErrorCell(r, c)) Theme.boardErrorText else Theme.boardNumber
                tmp.set(baseColor); tmp.a = a; font.color = tmp
                layout.setText(font, value.toString())
                val cx = x + c * cell + cell / 2f - layout.width / 2f
                val cy = y + height - r * cell - cell / 2f + layout.height / 2f
                // Given digits are drawn two extra times, offset one unit right and one unit up,
                // which thickens their strokes.
                if (isGiven) { font.draw(batch, layout, cx + 1f, cy); font.draw(batch, layout, cx, cy + 1f) }
                font.draw(batch, layout, cx, cy)
            } else if (notesVisible) {
                drawNotes(batch, r, c, cell, a)
            }
        }

        // Ghosts: the placement digits, drawn in the PLACE edge color. Candidate
        // marks would pile on top of them, so a cell that ghosts skips them.
        if (hint != null) {
            for (gh in hint.ghosts) drawGhost(batch, gh.row, gh.col, gh.digit, cell, a)
            // The label lets the inner ghost scan skip straight to the next mark when its cell
            // holds a ghost.
            cm@ for (mark in hint.marks) {
                for (gh in hint.ghosts) if (gh.row == mark.row && gh.col == mark.col) continue@cm
                drawCandidateMark(batch, mark.row, mark.col, mark.digit, mark.role, cell, a)
            }
        }

        // Ten lines run in each direction. Indices 0, 3, 6 and 9 are major and 4 units thick; the
        // others are 2. Each line is centred on its boundary by shifting it back half its
        // thickness.
        for (i in 0..9) {
            val major = i % 3 == 0
            val thick = if (major) 4f else 2f
            val lineColor = if (major) Theme.boardLineMajor else Theme.boardLineMinor
            fill(batch, x + i * cell - thick / 2f, y - thick / 2f, thick, height + thick, lineColor, a)
            fill(batch, x - thick / 2f, y + i * cell - thick / 2f, width + thick, thick, lineColor, a)
        }

        // Hint cell frames, drawn above the grid lines so each cell reads as a
        // discrete, color-coded marker.
        if (hint != null) {
            // Frames are drawn from the hintCells map rather than hint.cells, so a cell listed
            // twice gets one frame in its last role. Alpha is forced to 1 first, and strokeCell
            // then scales it by a * pulse.
            for ((idx, role) in hintCells) {
                val c = edgeColor(role)
                hintColor.set(c.r, c.g, c.b, 1f)
                strokeCell(batch, idx / 9, idx % 9, cell, hintColor,
                    a * pulse, HINT_EDGE_STROKE, HINT_EDGE_INSET)
            }
        }

        // Peer selection outlines — small inset frame so they read above the grid lines.
        for (peer in peerSelections) {
            // The slot wraps around the palette, so slot 5 with four colors uses color 1.
            peerColor.set(Theme.playerColors[peer.playerSlot % Theme.playerColors.size])
            strokeCell(batch, peer.row, peer.col, cell, peerColor, a, PEER_STROKE, PEER_INSET)
        }

        // The local selection is drawn last so it sits above every other outline, using the
        // default 4-unit stroke with no inset.
        if (selectedRow in 0..8 && selectedCol in 0..8) {
            strokeCell(batch, selectedRow, selectedCol, cell, Theme.boardHighlightSelected, a)
        }

        // Resets the tint so later draws on the shared batch are not colored by this board.
        batch.color = Color.WHITE
    }

    private fun isHintCell(r: Int, c: Int): Boolean = hintCells.containsKey(r * 9 + c)

    private fun isErrorCell(r: Int, c: Int): Boolean = grid.isWrongAt(r, c)

    private fun drawNotes(batch: Batch, row: Int, col: Int, cell: Float, a: Float) {
        val notes = grid.notesAt(row, col)
        if (notes.isEmpty()) return
        val hi = highlightDigit()
        // Hint cells never get the candidate note color, matching the same-digit pass in draw.
        val highlight = notesVisible && hi != 0 && notes.contains(hi) && !isHintCell(row, col)
        val font = assets.fontNote
        val baseColor = if (highlight) Theme.boardNoteOnCandidate else Theme.boardNote
        tmp.set(baseColor); tmp.a = a; font.color = tmp
        val cx = x + col * cell
        val cy = y + height - row * cell
        val sub = cell / 3f
        for (d in 1..9) {
            // Digits shown as hint chips are skipped so the chip is not drawn over plain note
            // text.
            if (!notes.contains(d) || markRoles.containsKey(markKey(row, col, d))) continue
            // Digits sit in a 3×3 layout from the top left: 1 is top left, 5 is the centre, and 7
            // is bottom left (sc 0, sr 2).
            val sc = (d - 1) % 3
            val sr = (d - 1) / 3
            layout.setText(font, d.toString())
            font.draw(batch, layout,
                cx + sc * sub + sub / 2f - layout.width / 2f,
                cy - sr * sub - sub / 2f + layout.height / 2f)
        }
    }

    /** Cell fill color for one hint role. */
    private fun roleColor(role: HintRole): Color = when (role) {
        HintRole.PATTERN -> Theme.solverPattern
        HintRole.PATTERN_ALT -> Theme.solverPatternAlt
        HintRole.PATTERN_B -> Theme.solverPatternB
        HintRole.PATTERN_B_ALT -> Theme.solverPatternBAlt
        HintRole.PLACE -> Theme.solverPlace
        HintRole.ELIMINATE -> Theme.solverEliminate
    }

    private fun edgeColor(role: HintRole): Color = when (role) {
        HintRole.PATTERN -> Theme.solverEdgePattern
        HintRole.PATTERN_ALT -> Theme.solverEdgePatternAlt
        HintRole.PATTERN_B -> Theme.solverEdgePatternB
        HintRole.PATTERN_B_ALT -> Theme.solverEdgePatternBAlt
        HintRole.PLACE -> Theme.solverEdgePlace
        HintRole.ELIMINATE -> Theme.solverEdgeEliminate
    }

    /** Chip fill color for one hint role. */
    private fun chipColor(role: HintRole): Color = when (role) {
        HintRole.PATTERN -> Theme.solverChipPattern
        HintRole.PATTERN_ALT -> Theme.solverChipPatternAlt
        HintRole.PATTERN_B -> Theme.solverChipPatternB
        HintRole.PATTERN_B_ALT -> Theme.solverChipPatternBAlt
        HintRole.PLACE -> Theme.solverChipPlace
        HintRole.ELIMINATE -> Theme.solverChipEliminate
    }

    private fun chipTextColor(role: HintRole): Color = when (role) {
        HintRole.PATTERN -> Theme.solverChipTextPattern
        HintRole.PATTERN_ALT -> Theme.solverChipTextPatternAlt
        HintRole.PATTERN_B -> Theme.solverChipTextPatternB
        HintRole.PATTERN_B_ALT -> Theme.solverChipTextPatternBAlt
        HintRole.PLACE -> Theme.solverChipTextPlace
        HintRole.ELIMINATE -> Theme.solverChipTextEliminate
    }

    /** A proven placement, drawn as the digit itself at reduced alpha. */
    private fun drawGhost(batch: Batch, row: Int, col: Int, digit: Int, cell: Float, a: Float) {
        val font = assets.fontNumber
        val c = Theme.solverEdgePlace
        // Ghost digits use the PLACE edge color at 75% of the board alpha.
        font.color = hintColor.set(c.r, c.g, c.b, a * 0.75f)
        layout.setText(font, digit.toString())
        val cx = x + col * cell + cell / 2f - layout.width / 2f
        val cy = y + height - row * cell - cell / 2f + layout.height / 2f
        font.draw(batch, layout, cx, cy)
    }

    /** A proof-referenced or eliminated candidate, drawn as a chip. */
    private fun drawCandidateMark(batch: Batch, row: Int, col: Int, digit: Int,
                                  role: HintRole, cell: Float, a: Float) {
        val sub = cell / 3f
        // Uses the same sub-cell layout as drawNotes. py is the bottom edge of the sub-cell, which
        // is why one more sub is subtracted.
        val px = x + col * cell + ((digit - 1) % 3) * sub
        val py = y + height - row * cell - ((digit - 1) / 3) * sub - sub
        val c = chipColor(role)
        hintColor.set(c.r, c.g, c.b, a)
        // Chip is slightly larger than the sub-cell, clamped to stay inside the cell.
        val s = MARK_CHIP_SCALE * sub
        // The chip is centred on its sub-cell and then clamped inside the cell. With sub 16 the
        // chip is 17.92, so it shifts by 0.96; for digit 1 in column 0 that would cross the cell's
        // left edge, and the clamp pulls it back.
        val chipX = (px - (s - sub) / 2f).coerceIn(x + col * cell, x + col * cell + cell - s)
        val chipY = (py - (s - sub) / 2f).coerceIn(y + height - (row + 1) * cell, y + height - (row + 1) * cell + cell - s)
        batch.color = hintColor
        assets.solverMarkChip.draw(batch, chipX, chipY, s, s)
        val font = assets.fontNote
        // fontNote is shared with drawNotes, so its scale is saved here and restored after drawing
        // the chip digit.
        val prevX = font.data.scaleX
        val prevY = font.data.scaleY
        font.data.setScale(prevX * MARK_DIGIT_SCALE, prevY * MARK_DIGIT_SCALE)
        val tc = chipTextColor(role)
        font.color = hintColor.set(tc.r, tc.g, tc.b, a)
        layout.setText(font, digit.toString())
        font.draw(batch, layout, chipX + s / 2f - layout.width / 2f, chipY + s / 2f + layout.height / 2f)
        font.data.setScale(prevX, prevY)
    }

    /** One hint connector: a thick rotated segment, inset from both endpoint cell centres. */
    private fun linkLine(batch: Batch, x1: Float, y1: Float, x2: Float, y2: Float,
                         cell: Float, a: Float) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = sqrt(dx * dx + dy * dy)
        val inset = cell * LINK_GAP
        val shortLen = len - 2f * inset
        // Each end is pulled in by 0.32 of a cell, so two adjacent cells leave a 0.36-cell
        // segment. A zero-length link returns here before len is used as a divisor.
        if (shortLen <= 0f) return
        tmp.set(Theme.solverLink); tmp.a *= a
        batch.color = tmp
        // The origin is at the segment's left middle, so the rotation pivots on the inset start
        // point. Subtracting half the thickness centres the bar on the line.
        batch.draw(assets.whitePixel,
            x1 + dx / len * inset, y1 + dy / len * inset - LINK_THICKNESS / 2f,
            0f, LINK_THICKNESS / 2f,
            shortLen, LINK_THICKNESS, 1f, 1f,
            atan2(dy.toDouble(), dx.toDouble()).toFloat() * MathUtils.radiansToDegrees)
    }

    private fun fillCell(batch: Batch, row: Int, col: Int, cell: Float, c: Color, a: Float) {
        // Converts a top-based row into a bottom-left rectangle in screen space.
        fill(batch, x + col * cell, y + height - (row + 1) * cell, cell, cell, c, a)
    }

    /**
     * Draws four bars of thickness t along the edges of a square shrunk by inset on every side;
     * the bars overlap at the corners.
     */
    private fun strokeCell(batch: Batch, row: Int, col: Int, cell: Float, c: Color, a: Float,
                           t: Float = 4f, inset: Float = 0f) {
        val cx = x + col * cell + inset
        val cy = y + height - (row + 1) * cell + inset
        val s = cell - 2f * inset
        fill(batch, cx, cy, s, t, c, a)
        fill(batch, cx, cy + s - t, s, t, c, a)
        fill(batch, cx, cy, t, s, c, a)
        fill(batch, cx + s - t, cy, t, s, c, a)
    }

    private fun fill(batch: Batch, fx: Float, fy: Float, fw: Float, fh: Float, c: Color, a: Float) {
        // The color's own alpha is kept and multiplied by a, so theme colors with partial alpha
        // stay translucent.
        tmp.set(c); tmp.a *= a
        batch.color = tmp
        batch.draw(assets.whitePixel, fx, fy, fw, fh)
    }

    /**
     * Unique for rows and columns 0..8 and digits 0..9; for example, row 2, col 4, digit 7 gives
     * 227.
     */
    private fun markKey(row: Int, col: Int, digit: Int): Int = (row * 9 + col) * 10 + digit

    private companion object {
        // Candidate mark chips.
        const val MARK_CHIP_SCALE = 1.12f     // chip size, as a fraction of the candidate sub-cell
        /**
         * Multiplies whatever scale the note font already has while the chip digit is drawn.
         */
        const val MARK_DIGIT_SCALE = 1.2f

        // Hint connectors: lines from source cell to target cell.
        const val LINK_THICKNESS = 5f
        const val LINK_GAP = 0.32f            // endpoint inset, as a fraction of a cell

        // Hint pulse: sin(t·SPEED), blended into alpha between the floor and full strength.
        const val PULSE_SPEED = 3.4f
        const val PULSE_FLOOR = 0.55f

        // Outline stroke widths and insets for hint cells and peer selections.
        const val HINT_EDGE_STROKE = 4f
        const val HINT_EDGE_INSET = 1f
        const val PEER_STROKE = 5f
        const val PEER_INSET = 2f
    }
}

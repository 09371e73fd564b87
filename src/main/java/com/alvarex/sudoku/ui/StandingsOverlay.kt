/*
 * Builds a dimmed full-screen results table that lists each competitor in the order given and then
 * animates the local player's cup award. show fills the title, subtitle and one row per member and
 * remembers the local row. It then seeds the cup counter with the total minus this match's
 * earnings, fades the overlay in, centers the counter on the target and spawns the flying cups.
 * Each landing cup adds its share to shownCups, capped at awardTotal, so the counter ends on the
 * member's full total. setConnectedMemberCount can be called again while the overlay is shown to
 * toggle Play Again.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.alvarex.sudoku.collab.RoomMember
import com.alvarex.sudoku.i18n.tr

/**
 * Full-screen results popup: competitors ranked with their mistakes, score or progress, the cups
 * each earned, and the local player's running total ticking up as the cups fly into the counter.
 */
class StandingsOverlay(private val assets: Assets) : Table() {
    private val titleLabel = Label("", assets.titleStyle).apply { setAlignment(Align.center) }
    private val subtitleLabel = Label("", assets.bodyLargeStyle).apply { setAlignment(Align.center) }
    private val rowsContainer = Table()
    /**
     * Set in show to the local player's row, or left null when no member matches localUserId;
     * animateAward reads it as the point the cups fly from.
     */
    private var localRow: Table? = null
    private val cupCounter = CupCounter(assets, iconSize = 56f)
    private val card = GlassCard(assets)

    /** Play Again button; enabled only while at least two players are connected. */
    private val playAgain = TextButton(tr("standings.playAgain"), assets.primaryButton)
    private val soloNoticeLabel = Label(tr("standings.needAnotherPlayer"), assets.bodyLargeStyle).apply {
        setAlignment(Align.center)
    }
    /**
     * Read by playerRow to choose the right-hand column, so show assigns it before any row is
     * built.
     */
    private var competitive = false
    /** Whether rows show each player's mistakes. */
    private var showMistakes = true

    /** Invoked from the go-home button. */
    var onGoHome: (() -> Unit)? = null
    /** Invoked from the Play Again button while it is enabled. */
    var onPlayAgain: (() -> Unit)? = null

    // Sequenced cup flight.
    private var shownCups = 0
    /**
     * The local member's cup total after this match; the counter is never ticked past it.
     */
    private var awardTotal = 0
    /**
     * Stage point the cups fly toward; both trackCounterPosition and animateAward overwrite it.
     */
    private val awardTarget = Vector2()

    init {
        setFillParent(true)
        // With fill parent and an enabled touchable, touches anywhere on screen land on the
        // overlay itself.
        touchable = Touchable.enabled
        background = TextureRegionDrawable(assets.whitePixel).tint(Theme.scrim)
        // Stays hidden until show is called.
        isVisible = false

        // Positioned over the cup target by trackCounterPosition.
        addActor(cupCounter)

        card.padInsideGlass(40f, 24f, 24f, 24f)
        card.add(titleLabel).width(ROW_WIDTH).padBottom(8f).row()
        card.add(subtitleLabel).width(ROW_WIDTH).padBottom(40f).row()
        card.add(rowsContainer).width(ROW_WIDTH).padBottom(40f).row()

        // Go-home on the left, Play Again on the right.
        val continueButton = TextButton(tr("standings.goHome"), assets.secondaryButton)
        continueButton.onClick { onGoHome?.invoke() }
        playAgain.onClick {
            // Repeats the disabled check so a click that reaches the listener while only one
            // player is connected does nothing.
            if (!playAgain.isDisabled) onPlayAgain?.invoke()
        }
        val buttonsTable = Table()
        // Fixed button sizes; the two buttons with the 16 gap fit within ROW_WIDTH (272.8 + 16 +
        // 322.4 = 611.2).
        buttonsTable.add(continueButton).width(272.8f).height(100f).padRight(16f)
        buttonsTable.add(playAgain).width(322.4f).height(100f)
        card.add(buttonsTable).row()
        card.add(soloNoticeLabel).width(ROW_WIDTH).padTop(8f)
        add(card).center()
    }

    /**
     * @param cupTarget Stage coordinates the awarded cups fly to.
     */
    fun show(
        result: String,
        winnerUserId: String?,
        durationSeconds: Int,
        scores: List<RoomMember>,
        localUserId: String?,
        cupTarget: Vector2,
        connectedMemberCount: Int,
        competitive: Boolean = false,
        showMistakes: Boolean = true,
    ) {
        this.competitive = competitive
        this.showMistakes = showMistakes
        titleLabel.setText(titleFor(result, winnerUserId, scores, localUserId))
        val duration = formatDuration(durationSeconds)
        subtitleLabel.setText(
            if (result == RESULT_ABANDONED) tr("standings.abandoned", duration) else tr("standings.time", duration),
        )
        // Play Again state is re-applied on each show because the connected count may differ from
        // the previous match.
        setConnectedMemberCount(connectedMemberCount)

        // Rows from a previous show are dropped, and localRow is reset so no earlier row is used
        // as the cup origin.
        rowsContainer.clearChildren()
        localRow = null
        // Rank is list position plus one, so the caller's ordering decides the ranking; nothing is
        // sorted here.
        scores.forEachIndexed { index, member ->
            val isLocal = member.userId == localUserId
            val row = playerRow(
                rank = index + 1,
                member = member,
                isWinner = member.userId == winnerUserId,
                isLocal = isLocal,
            )
            if (isLocal) localRow = row
            rowsContainer.add(row).width(ROW_WIDTH).padBottom(16f).row()
        }

        // The cup counter starts at the total before this match's award; the flying cups tick it up.
        val local = scores.firstOrNull { it.userId == localUserId }
        awardTotal = local?.cups ?: 0
        // Example: cups 50 and cupsEarned 8 start the counter at 42, and the cups bring it to 50.
        // With no local member both are 0 and the counter is hidden.
        shownCups = awardTotal - (local?.cupsEarned ?: 0)
        cupCounter.setCups(shownCups)
        cupCounter.isVisible = local != null

        isVisible = true
        toFront()
        // Alpha is zeroed first so a repeated show still fades in from fully transparent.
        color.a = 0f
        addAction(Actions.fadeIn(0.3f))

        // The counter is placed and the layout validated before animateAward reads the local row's
        // stage position, which depends on its laid-out position and size.
        trackCounterPosition(cupTarget)
        validate()
        card.refreshBackdrop()
        animateAward(local, cupTarget)
    }

    fun hide() {
        isVisible = false
        clearActions()
        card.clearBackdrop()
    }

    /** Restart requires at least two connected players. */
    fun setConnectedMemberCount(count: Int) {
        val canRestart = count >= 2
        playAgain.isDisabled = !canRestart
        playAgain.touchable = if (canRestart) Touchable.enabled else Touchable.disabled
        playAgain.color.a = if (canRestart) 1f else 0.5f
        soloNoticeLabel.isVisible = !canRestart
    }

    // ---- Cup award animation --------------------------------------------------------

    private fun animateAward(local: RoomMember?, target: Vector2) {
        awardTarget.set(target)
        val earned = local?.cupsEarned ?: 0
        // With nothing earned no cups spawn, and the counter already shows the full total because
        // shownCups equals awardTotal.
        if (earned <= 0) return
        val source = localRow ?: rowsContainer
        val origin = source.localToStageCoordinates(Vector2(source.width / 2f, source.height / 2f))
        val flying = minOf(earned, MAX_FLYING_CUPS)
        // The last cup takes the remainder. Example: 30 earned gives 12 cups, eleven worth 2 and
        // the last worth 30 - 22 = 8. With 5 earned, 5 cups worth 1 each.
        val perCup = earned / flying
        repeat(flying) { index ->
            val step = if (index == flying - 1) earned - perCup * (flying - 1) else perCup
            spawnCup(index, origin, step)
        }
    }

    private fun spawnCup(index: Int, origin: Vector2, step: Int) {
        // Cups are added to the stage rather than the overlay; with no stage, this cup and its
        // counter step are skipped.
        val stageRef = stage ?: return
        val cup = Image(assets.cupIcon).apply {
            setScaling(Scaling.fit)
            setSize(CUP_ROW_SIZE, CUP_ROW_SIZE)
            setOrigin(Align.center)
            // index % 4 offsets the cups by -1.5, -0.5, 0.5 and 1.5 cup widths, spreading them in
            // four columns centered on the origin.
            setPosition(origin.x - CUP_ROW_SIZE / 2 + ((index % 4) - 1.5f) * CUP_ROW_SIZE, origin.y - CUP_ROW_SIZE / 2)
            color.a = 0f
        }
        stageRef.addActor(cup)
        // Cup i starts at 0.6 + 0.07 * i seconds, so with 12 cups the last one begins fading in at
        // 1.37 s.
        val delay = AWARD_DELAY_SECONDS + CUP_STAGGER_SECONDS * index
        cup.addAction(
            Actions.sequence(
                Actions.delay(delay),
                Actions.fadeIn(0.12f),
                Actions.parallel(
                    Actions.moveTo(
                        awardTarget.x - CUP_ROW_SIZE / 2,
                        awardTarget.y - CUP_ROW_SIZE / 2,
                        CUP_FLIGHT_SECONDS,
                        Interpolation.swingIn,
                    ),
                    Actions.scaleTo(0.55f, 0.55f, CUP_FLIGHT_SECONDS, Interpolation.pow2In),
                ),
                Actions.run {
                    // Runs only after the cup has landed; the steps sum to the earned amount, so
                    // the counter reaches awardTotal, and the cap keeps it from going past.
                    shownCups = (shownCups + step).coerceAtMost(awardTotal)
                    cupCounter.setCups(shownCups)
                    bounce(cupCounter)
                },
                Actions.removeActor(),
            ),
        )
    }

    /** Centers the cup counter on the target and makes it the award destination. */
    fun trackCounterPosition(target: Vector2) {
        awardTarget.set(target)
        // Packing first makes width and height match the current cup count, so the centering below
        // uses the real size.
        cupCounter.pack()
        cupCounter.setPosition(
            target.x - cupCounter.width / 2f,
            target.y - cupCounter.height / 2f,
        )
    }

    // ---- Rows -----------------------------------------------------------------------

    private fun playerRow(rank: Int, member: RoomMember, isWinner: Boolean, isLocal: Boolean): Table {
        val row = Table()
        // The winner's row gets its own background drawable.
        row.background = if (isWinner) assets.standingsWinnerRow else assets.standingsRow
        row.pad(24f, 16f, 24f, 16f)

        row.add(Label(rank.toString(), assets.headingStyle)).width(RANK_COLUMN_WIDTH).padRight(8f)

        val avatar = UserAvatar(assets).apply { setAvatar(member.avatarId) }
        row.add(avatar).size(AVATAR_SIZE).padRight(16f)

        val identity = Table()
        // The local player's name goes through the presence.you string rather than being shown
        // raw.
        val name = if (isLocal) tr("presence.you", member.displayName) else member.displayName
        identity.add(Label(name, assets.headingStyle)).left().ellipsize().row()
        if (showMistakes) {
            // The singular key is used only for exactly one mistake; zero takes the plural form.
            val mistakesKey = if (member.mistakes == 1) "standings.mistakeOne" else "standings.mistakeMany"
            val mistakesText = tr(mistakesKey, member.mistakes)
            val line = if (member.eliminated) tr("standings.eliminated", mistakesText) else mistakesText
            identity.add(Label(line, assets.bodyLargeStyle)).left().padTop(4f)
        }
        row.add(identity).growX().left()

        // Non-competitive rows show points; competitive rows show the finish time, or the
        // progress percentage while unfinished.
        val progressColumn = Table()
        // Branches are checked in order: outside competitive mode the score is shown; otherwise a
        // finish time is shown when present, or progress when it is null.
        val (value, suffix) = when {
            !competitive -> member.score.toString() to tr("standings.points")
            member.finishSeconds != null -> formatDuration(member.finishSeconds) to tr("standings.finished")
            else -> "${member.progress}%" to tr("standings.progress")
        }
        progressColumn.add(Label(value, assets.titleStyle)).right().row()
        progressColumn.add(Label(suffix, assets.bodyLargeStyle)).right()
        row.add(progressColumn).padRight(24f)

        val awardColumn = Table()
        awardColumn.add(Image(assets.cupIcon).apply { setScaling(Scaling.fit) }).size(CUP_ROW_SIZE).row()
        awardColumn.add(Label(tr("standings.cupsEarned", member.cupsEarned), assets.bodyLargeStrongStyle)).padTop(4f)
        // A member with no cups keeps the column but shows it dimmed.
        if (member.cupsEarned <= 0) awardColumn.color.a = 0.4f
        row.add(awardColumn).width(CUP_COLUMN_WIDTH)

        // Eliminated losers are dimmed; an eliminated winner stays at full opacity.
        if (member.eliminated && !isWinner) row.color.a = 0.7f
        return row
    }

    private fun titleFor(
        result: String,
        winnerUserId: String?,
        scores: List<RoomMember>,
        localUserId: String?,
    ): String = when {
        // A local win is checked first, so the local player sees the personal title rather than
        // their own name.
        winnerUserId != null && winnerUserId == localUserId -> tr("standings.youWin")
        winnerUserId != null -> tr(
            "standings.playerWins",
            scores.firstOrNull { it.userId == winnerUserId }?.displayName ?: tr("standings.somebody"),
        )
        // The solved title appears only when there is no winner id.
        result == "solved" -> tr("standings.solved")
        else -> tr("standings.gameOver")
    }

    private fun formatDuration(totalSeconds: Int): String {
        // Negative input is clamped to 0. Example: 125 seconds formats as "02:05", and -3 formats
        // as "00:00".
        val safe = totalSeconds.coerceAtLeast(0)
        return "%02d:%02d".format(safe / 60, safe % 60)
    }

    private companion object {
        const val RESULT_ABANDONED = "abandoned"
        /**
         * Shared by the labels, rows and notice so every part of the card lines up to one width.
         */
        const val ROW_WIDTH = 620f
        const val RANK_COLUMN_WIDTH = 56f
        const val AVATAR_SIZE = 84f

        const val CUP_ROW_SIZE = 44f
        const val CUP_COLUMN_WIDTH = 84f
        /** Delay before the first cup fades in. */
        const val AWARD_DELAY_SECONDS = 0.6f
        const val CUP_STAGGER_SECONDS = 0.07f
        const val CUP_FLIGHT_SECONDS = 0.75f
        /** Cap on cups spawned per award; the earned total is split among them. */
        const val MAX_FLYING_CUPS = 12
    }
}

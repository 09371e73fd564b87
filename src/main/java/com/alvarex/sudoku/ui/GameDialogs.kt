/*
 * Each function builds the same kind of padded panel: a heading, a body label and one or two
 * buttons. It wires the button clicks, then passes the panel to stage.showModal and keeps the
 * returned overlay table. The click handlers capture the overlay before it exists, so each
 * function declares it lateinit and assigns it as its last step. Nothing is returned, so the
 * dialog's result reaches the caller only through the callbacks.
 */
package com.alvarex.sudoku.ui

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.alvarex.sudoku.i18n.tr

/**
 * The recurring modal dialogs of the game screens: the abort confirmation, the server-down retry
 * prompt, a generic confirmation and a simple alert. Each button removes the modal overlay before
 * running its callback.
 */
object GameDialogs {

    fun showAbortConfirm(stage: Stage, assets: Assets, onCancel: () -> Unit, onConfirm: () -> Unit) {
        // The click lambdas below read overlay only when clicked, after the assignment at the end
        // of this function; reading it earlier would throw UninitializedPropertyAccessException.
        lateinit var overlay: Table

        val panel = Table()
        panel.background = assets.panel
        panel.pad(24f)
        panel.add(Label(tr("game.abortTitle"), assets.headingStyle)).row()
        panel.add(Label(tr("game.abortMessage"), assets.bodyStyle)).padTop(16f).padBottom(24f).row()

        val buttons = Table()
        val no = TextButton(tr("common.no"), assets.secondaryButton)
        val yes = TextButton(tr("common.yes"), assets.primaryButton)
        buttons.add(no).width(190f).height(84f).padRight(8f)
        buttons.add(yes).width(190f).height(84f)
        panel.add(buttons)

        // The overlay is removed before the callback runs, so a callback that opens another modal
        // does not have it removed along with this one.
        no.onClick {
            overlay.remove()
            onCancel()
        }
        yes.onClick {
            overlay.remove()
            onConfirm()
        }

        overlay = stage.showModal(assets, panel)
    }

    /**
     * With a single retry button, the only way out of this dialog is to call onRetry.
     */
    fun showServerDownDialog(stage: Stage, assets: Assets, onRetry: () -> Unit) {
        lateinit var overlay: Table

        val panel = Table()
        panel.background = assets.panel
        panel.pad(24f)
        panel.add(Label(tr("dialog.serverDownTitle"), assets.headingStyle)).row()
        panel.add(Label(tr("dialog.serverDownMessage"), assets.bodyStyle)).padTop(16f).padBottom(24f).row()

        val retry = TextButton(tr("common.retry"), assets.primaryButton)
        panel.add(retry).size(190f, 72f)

        retry.onClick {
            overlay.remove()
            onRetry()
        }

        overlay = stage.showModal(assets, panel)
    }

    /**
     * Title, message and labels are caller-supplied text, unlike the fixed translated keys above;
     * only the cancel label falls back to a translation.
     */
    fun showConfirm(
        stage: Stage,
        assets: Assets,
        title: String,
        message: String,
        confirmLabel: String,
        cancelLabel: String = tr("common.cancel"),
        onCancel: () -> Unit = {},
        onConfirm: () -> Unit,
    ) {
        lateinit var overlay: Table

        val panel = Table()
        panel.background = assets.panel
        panel.pad(24f)

        panel.add(Label(title, assets.headingStyle)).padBottom(16f).row()
        // Wrapping needs a fixed cell width, so the 520 width is what lets a long message break
        // onto several lines.
        panel.add(Label(message, assets.bodyStyle).apply { setWrap(true) }).width(520f).padBottom(24f).row()

        val buttons = Table()
        val cancel = TextButton(cancelLabel, assets.secondaryButton)
        val confirm = TextButton(confirmLabel, assets.primaryButton)
        buttons.add(cancel).width(230f).height(84f).padRight(8f)
        buttons.add(confirm).width(230f).height(84f)
        panel.add(buttons)

        cancel.onClick {
            overlay.remove()
            onCancel()
        }
        confirm.onClick {
            overlay.remove()
            onConfirm()
        }

        overlay = stage.showModal(assets, panel)
    }

    fun showAlert(stage: Stage, assets: Assets, message: String, title: String? = null, onDismiss: () -> Unit = {}) {
        lateinit var overlay: Table

        val panel = Table()
        panel.background = assets.panel
        panel.pad(24f)

        // With a null title the message becomes the first row and no heading gap is added.
        if (title != null) {
            panel.add(Label(title, assets.headingStyle)).padBottom(16f).row()
        }
        panel.add(Label(message, assets.bodyStrongStyle)).row()

        val ok = TextButton(tr("common.ok"), assets.primaryButton)
        // The gap above OK is set here because the message row has no bottom padding.
        panel.add(ok).size(190f, 72f).padTop(24f)

        ok.onClick {
            overlay.remove()
            onDismiss()
        }

        overlay = stage.showModal(assets, panel)
    }
}

/*
 * Builds a scene2d sign-in and registration form and sends the entered credentials to
 * AuthApiClient. setMode is the single place that flips between the two modes: it rebuilds the
 * form table from long-lived field and error actors. submit runs validate first and only then
 * launches the request; on success it stores the session through AuthService and returns to
 * WelcomeScreen. Failures go either to the shared ConnectionStatus banner, with submit as the
 * retry action, or to the form-level error line. render polls ConnectionStatus on every frame and
 * reapplies safe-area padding before drawing.
 */
package com.alvarex.sudoku.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.alvarex.sudoku.MyGame
import com.alvarex.sudoku.auth.AuthApiClient
import com.alvarex.sudoku.auth.AuthService
import com.alvarex.sudoku.i18n.tr
import com.alvarex.sudoku.net.ConnectionStatus
import com.alvarex.sudoku.net.gdxLaunch
import com.alvarex.sudoku.net.isConnectivityFailure
import com.alvarex.sudoku.ui.AVATAR_IDS
import com.alvarex.sudoku.ui.ConnectionBanner
import com.alvarex.sudoku.ui.LoadingOverlay
import com.alvarex.sudoku.ui.SafeArea
import com.alvarex.sudoku.ui.SettingsComponents
import com.alvarex.sudoku.ui.Theme
import com.alvarex.sudoku.ui.applyTopPadding
import com.alvarex.sudoku.ui.backButton
import com.alvarex.sudoku.ui.backgroundImage
import com.alvarex.sudoku.ui.dismissKeyboard
import com.alvarex.sudoku.ui.onClick
import com.alvarex.sudoku.ui.toWorldUnits
import ktx.app.KtxGame
import ktx.app.KtxScreen

/**
 * Sign-in / register screen.
 *
 * Validation: email regex (^[^\s@]+@[^\s@]+\.[^\s@]+$), password >= 6 chars,
 * display name required in register mode. Errors render under each field and
 * a form-level error line.
 */
class LoginScreen(private val game: MyGame) : KtxScreen {
    /**
     * A getter, so game.assets is read again on each access rather than captured once at
     * construction.
     */
    private val assets get() = game.assets

    /**
     * ExtendViewport keeps Theme.WORLD_W by WORLD_H as the minimum world size and extends one axis
     * to fit other aspect ratios, so layout code reads worldWidth and worldHeight instead of the
     * constants.
     */
    private val stage = Stage(ExtendViewport(Theme.WORLD_W, Theme.WORLD_H))
    private val background = backgroundImage(assets)
    private val root = Table().apply { setFillParent(true) }

    /**
     * Written only by setMode; validate and submit read it to pick the rules and which
     * AuthApiClient call to make.
     */
    private var isRegisterMode = false
    /**
     * setMode never resets this, so a chosen avatar survives switching to sign-in and back.
     */
    private var selectedAvatarId = AVATAR_IDS.first()
    /**
     * Set just before the request launches and cleared in its finally block; while it is true,
     * further submit calls return immediately.
     */
    private var isSubmitting = false

    private val errorColor = Theme.formError
    /**
     * All four error labels share this style: the field-input font drawn in Theme.formError.
     */
    private val fieldErrorStyle = Label.LabelStyle(assets.fontFieldInput, errorColor)

    private val signInTab = TextButton(tr("login.signInTab"), assets.toggleButton)
    private val registerTab = TextButton(tr("login.registerTab"), assets.toggleButton)

    /**
     * Emptied and refilled by every setMode call; because the fields themselves persist, typed
     * text survives a mode switch.
     */
    private val formContainer = Table()

    private val emailField = TextField("", assets.textFieldStyle).apply {
        messageText = tr("login.email")
        setOnscreenKeyboard { show -> Gdx.input.setOnscreenKeyboardVisible(show, Input.OnscreenKeyboardType.Default) }
        // Clear any error displayed for this field as soon as the user edits
        // it, so stale errors don't linger.
        setTextFieldListener { _: TextField, _: Char -> clearFieldError(emailError) }
    }
    private val emailError = Label("", fieldErrorStyle).apply { setWrap(true) }

    private val passwordField = TextField("", assets.textFieldStyle).apply {
        messageText = tr("login.password")
        setPasswordCharacter('*')
        isPasswordMode = true
        setTextFieldListener { _: TextField, _: Char -> clearFieldError(passwordError) }
    }
    private val passwordError = Label("", fieldErrorStyle).apply { setWrap(true) }

    /**
     * This field sets no text listener, so typing here does not clear displayNameError; that label
     * resets only through clearErrors, on a mode switch or the next validate.
     */
    private val displayNameField = TextField("", assets.textFieldStyle).apply {
        messageText = tr("login.displayName")
    }
    private val displayNameError = Label("", fieldErrorStyle).apply { setWrap(true) }

    /**
     * Shows the server's message for non-connectivity failures, and is cleared by any edit to the
     * email or password field.
     */
    private val formError = Label("", fieldErrorStyle).apply { setWrap(true) }

    private val submitButton = TextButton(tr("login.signInTab"), assets.primaryButton).apply { onClick { submit() } }
    private val loadingOverlay = LoadingOverlay(assets)
    /**
     * The banner holds no retry logic of its own; ConnectionStatus.retry runs whatever action
     * submit registered through reportUnreachable.
     */
    private val connectionBanner = ConnectionBanner(assets).apply { onRetry = { ConnectionStatus.retry() } }

    /**
     * Order of addActor sets draw order: the overlay and banner are added last, so they draw above
     * the form and are hit-tested before it.
     */
    init {
        stage.addActor(background)
        stage.addActor(root)
        stage.addActor(loadingOverlay)
        stage.addActor(connectionBanner)

        root.top().pad(24f)

        // Top bar: Back button + centered title.
        root.add(
            Table().apply {
                add(backButton(assets).apply {
                    onClick {
                        dismissKeyboard(stage)
                        game.setScreen(WelcomeScreen::class.java)
                    }
                }).size(84f, 84f).left()
                add(Label(tr("login.title"), assets.headingStyle)).expandX().center()
                add().width(84f) // balance the back button so the title stays centered.
            }
        ).growX().padBottom(40f)
        root.row()

        // Login / Register tab switcher.
        root.add(
            Table().apply {
                signInTab.onClick { setMode(false) }
                registerTab.onClick { setMode(true) }
                add(signInTab).growX().height(88f)
                add().width(16f)
                add(registerTab).growX().height(88f)
            }
        ).growX().padBottom(24f)
        root.row()

        // The form card itself.
        root.add(
            Table().apply {
                background = assets.panel
                pad(40f)
                add(formContainer).growX()
            }
        ).growX()
        root.row()

        // formContainer is empty until this first call fills it in sign-in layout.
        setMode(false)
    }

    // A label, the field, an optional caption under the field, and its error line.
    private fun fieldGroup(label: String, field: TextField, error: Label, caption: String? = null): Table =
        Table().apply {
            add(Label(label, assets.bodyStrongStyle).apply { setWrap(true) }).left().growX().padBottom(8f)
            row()
            add(field).growX().height(84f)
            row()
            if (caption != null) {
                add(Label(caption, assets.bodyStyle).apply { setWrap(true) }).left().growX().padTop(8f)
                row()
            }
            add(error).growX().left().padTop(8f)
            row()
        }

    /**
     * Sign-in mode yields email, password, formError and submit; register mode inserts display
     * name after email, adds the password caption, and places the avatar label, caption and swatch
     * row before formError. Every call also wipes all error text.
     */
    private fun setMode(register: Boolean) {
        isRegisterMode = register
        signInTab.isChecked = !register
        registerTab.isChecked = register
        submitButton.setText(if (register) tr("login.registerTab") else tr("login.signInTab"))
        clearErrors()

        formContainer.clearChildren()
        formContainer.add(fieldGroup(tr("login.email"), emailField, emailError)).growX().padBottom(16f)
        formContainer.row()
        if (register) {
            formContainer.add(fieldGroup(tr("login.displayName"), displayNameField, displayNameError)).growX().padBottom(16f)
            formContainer.row()
        }
        formContainer.add(
            fieldGroup(
                tr("login.password"),
                passwordField,
                passwordError,
                caption = if (register) tr("login.passwordCaption") else null,
            )
        ).growX().padBottom(16f)
        formContainer.row()

        // Avatar picker, register-only: a label, a caption and the swatch row.
        if (register) {
            // A swatch click rebuilds the whole form through setMode(true), which also clears any
            // errors currently shown.
            val avatarGroup = SettingsComponents.avatarSwatchRow(assets, selectedAvatarId) {
                selectedAvatarId = it
                setMode(true) // re-render so the checked-state swatch updates
            }
            formContainer.add(Label(tr("login.avatar"), assets.bodyStrongStyle).apply { setWrap(true) }).left().growX().padBottom(8f)
            formContainer.row()
            formContainer.add(Label(tr("login.avatarCaption"), assets.bodyStyle).apply { setWrap(true) }).left().growX().padBottom(8f)
            formContainer.row()
            formContainer.add(avatarGroup).growX().padBottom(24f)
            formContainer.row()
        }

        formContainer.add(formError).growX().padBottom(16f)
        formContainer.row()
        formContainer.add(submitButton).growX().height(96f)
        formContainer.row()
    }

    private fun clearErrors() {
        emailError.setText("")
        passwordError.setText("")
        displayNameError.setText("")
        formError.setText("")
    }

    // Per-field live clearing: wiping this one field's error as soon as the
    // user edits it stops a stale error from lingering over a now-fixed
    // field, even as other fields' errors are still shown. Only touches
    // the field's own label plus the shared form-level error, never the
    // other two fields' individual labels.
    private fun clearFieldError(fieldError: Label) {
        // Each check skips setText when the label is already empty, since this runs on every
        // keystroke.
        if (fieldError.text.length > 0) fieldError.setText("")
        if (formError.text.length > 0) formError.setText("")
    }

    // Returns true if the form is valid enough to submit.
    private fun validate(): Boolean {
        clearErrors()
        var valid = true
        // Trimmed here and again in submit, so surrounding spaces neither fail the check nor reach
        // the server.
        val email = emailField.text.trim()
        when {
            email.isEmpty() -> {
                emailError.setText(tr("login.emailRequired"))
                valid = false
            }
            !EMAIL_PATTERN.matches(email) -> {
                emailError.setText(tr("login.emailInvalid"))
                valid = false
            }
        }
        // Not trimmed, so spaces count toward length and are sent as typed.
        val password = passwordField.text
        // In sign-in mode any non-empty password passes; the length minimum applies only when
        // registering.
        if (isRegisterMode) {
            if (password.length < MIN_PASSWORD_LENGTH) {
                passwordError.setText(tr("login.passwordTooShort"))
                valid = false
            }
        } else {
            if (password.isEmpty()) {
                passwordError.setText(tr("login.passwordRequired"))
                valid = false
            }
        }
        if (isRegisterMode) {
            val displayName = displayNameField.text
            if (displayName.isBlank()) {
                displayNameError.setText(tr("login.displayNameRequired"))
                valid = false
            }
        }
        return valid
    }

    /**
     * Email and password are captured before the launch; display name and avatar are read later,
     * while the request is built.
     */
    private fun submit() {
        if (isSubmitting) return
        dismissKeyboard(stage)
        // A form that fails validation never reaches the network, so drop
        // any stale connection banner right away.
        if (!validate()) {
            ConnectionStatus.clear()
            return
        }

        val email = emailField.text.trim()
        val password = passwordField.text
        isSubmitting = true
        // Disabling touch on the button and showing the overlay block input while the request is
        // in flight; finally undoes both.
        submitButton.touchable = Touchable.disabled
        loadingOverlay.show()

        gdxLaunch {
            try {
                val result =
                    if (isRegisterMode) {
                        AuthApiClient.register(
                            email,
                            password,
                            displayNameField.text.trim(),
                            selectedAvatarId,
                            AuthService.deviceId,
                            AuthService.deviceLabel,
                            AuthService.platformLabel,
                        )
                    } else {
                        AuthApiClient.login(
                            email,
                            password,
                            AuthService.deviceId,
                            AuthService.deviceLabel,
                            AuthService.platformLabel,
                        )
                    }
                // The banner clears before the session is stored and the screen changes, so a
                // stale unreachable message does not carry over.
                ConnectionStatus.clear()
                AuthService.applyLogin(result.tokens, result.profile)
                game.setScreen(WelcomeScreen::class.java)
            } catch (exception: Exception) {
                Gdx.app.error("LoginScreen", "Auth request failed", exception)
                // Connectivity failures go to the shared banner, and retry calls submit again,
                // which revalidates the current field contents.
                if (exception.isConnectivityFailure()) {
                    ConnectionStatus.reportUnreachable(tr("login.serverUnreachable")) { submit() }
                } else {
                    ConnectionStatus.clear()
                    // Any other failure shows the exception message, or the translated generic
                    // text when the message is null.
                    formError.setText(exception.message ?: tr("login.genericError"))
                }
            } finally {
                isSubmitting = false
                submitButton.touchable = Touchable.enabled
                loadingOverlay.hide()
            }
        }
    }

    override fun show() {
        // Without this the stage gets no touch or key events while the screen is active.
        Gdx.input.inputProcessor = stage
    }

    override fun render(delta: Float) {
        ScreenUtils.clear(Theme.bgBottom.r, Theme.bgBottom.g, Theme.bgBottom.b, 1f)
        // The banner has no listener on ConnectionStatus; it picks up the current message and
        // retry flag here on each frame.
        connectionBanner.setStatus(ConnectionStatus.message, ConnectionStatus.isRetrying)
        // Padding is recomputed each frame because the banner's reserved height changes as it
        // shows and hides.
        applySafeAreaPadding()
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // The true argument recenters the camera on the resized world.
        stage.viewport.update(width, height, true)
    }

    private fun applySafeAreaPadding() {
        val viewport = stage.viewport
        background.setSize(viewport.worldWidth, viewport.worldHeight)
        // Top padding is the safe-area inset in world units, plus 24, plus the banner's reserved
        // height. Example: a 30-unit inset and a 60-unit banner give 114.
        root.applyTopPadding(viewport.toWorldUnits(SafeArea.topPx) + 24f + connectionBanner.reservedHeight())
        root.padBottom(viewport.toWorldUnits(SafeArea.bottomPx) + 24f)
        root.padLeft(viewport.toWorldUnits(SafeArea.leftPx) + 40f)
        root.padRight(viewport.toWorldUnits(SafeArea.rightPx) + 40f)
    }

    /**
     * Only the stage is disposed here.
     */
    override fun dispose() {
        stage.dispose()
    }

    companion object {
        private val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
        /**
         * Used only by register-mode validation.
         */
        private const val MIN_PASSWORD_LENGTH = 6
    }
}

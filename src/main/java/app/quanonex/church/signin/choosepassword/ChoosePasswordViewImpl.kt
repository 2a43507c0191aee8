/*
 * Android activity implementing ChoosePasswordView. Text edits and clicks are forwarded to the
 * delegate, while every displayed state is read back through dataSource getters, which are never
 * cached. The driver calls updateUI to refresh loading, the continue button and backend code
 * errors. Local validation messages are set separately, from each field's debounced error
 * listener. The email and confirmation code come from the intent's data URI, and the flow chosen
 * by dataSource decides the title, the progress bar, code-field visibility, keyboard actions and
 * initial focus.
 */
package app.quanonex.church.signin.choosepassword

import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.core.isNotNullOrEmpty
import app.quanonex.church.common.extension.widget.setProgressAnimated
import app.quanonex.church.common.ui.OutlinedTextField
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.pin.PinViewImpl
import app.quanonex.church.model.PasswordValidationError
import app.quanonex.church.model.toString
import app.quanonex.church.signin.confirmaccount.ConfirmAccountViewImpl
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ChoosePasswordViewImpl : DonkeyBaseActivity(R.layout.view_choose_password), ChoosePasswordView {

    // MARK: - Properties

    override lateinit var dataSource: ChoosePasswordView.DataSource
    /**
     * Both are lateinit, so reading either before assignment throws
     * UninitializedPropertyAccessException. onCreate reads dataSource through the flow getters
     * below.
     */
    override lateinit var delegate: ChoosePasswordView.Delegate

    /**
     * Each getter queries dataSource on every access, so updateUI always sees current state.
     */
    private val canContinue: Boolean
        get() = dataSource.canContinue()

    /**
     * Taken from query parameters of the launching intent's data URI. The result is null when
     * there is no data or no such parameter.
     */
    override val confirmationCode: String?
        get() = intent?.data?.getQueryParameter("confirmationCode")

    override val email: String?
        get() = intent?.data?.getQueryParameter("emailAddress")

    private val hasEqualPasswords: Boolean
        get() = dataSource.hasEqualPasswords()

    private val choosePasswordFlow: ChoosePasswordView.ChoosePasswordFlow
        get() = dataSource.choosePasswordFlow()

    private val isExpiredConfirmationCode: Boolean
        get() = dataSource.isExpiredConfirmationCode()

    /**
     * True for both forgot-password flows. For example, NORMAL gives false, which selects
     * choose_password_title and keeps the progress bar visible.
     */
    private val isPasswordForgottenFlow: Boolean
        get() = listOf(ChoosePasswordView.ChoosePasswordFlow.FORGOT_PASSWORD, ChoosePasswordView.ChoosePasswordFlow.FORGOT_PASSWORD_WITH_CONFIRMATION_CODE).contains(choosePasswordFlow)

    private val mustEnterConfirmationCode: Boolean
        get() = choosePasswordFlow == ChoosePasswordView.ChoosePasswordFlow.FORGOT_PASSWORD_WITH_CONFIRMATION_CODE

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isUnknownConfirmationCode: Boolean
        get() = dataSource.isUnknownConfirmationCode()

    private val isValidConfirmationCode: Boolean
        get() = dataSource.isValidConfirmationCode()

    private val passwordValidationError: PasswordValidationError
        get() = dataSource.passwordValidationError()

    // MARK: - TextField actions

    fun onPasswordChanged(password: String) {
        // Clear the error message of the repeatPasswordTextField on every keystroke.
        findViewById<TextField>(R.id.repeatPasswordTextField).error = null
        // The repeat field's error is cleared before forwarding, so a stale mismatch message
        // disappears at once. Its debounced listener re-evaluates it later.
        delegate.onPasswordChanged(password)
    }

    //region Handle error messages

    private fun updateConfirmationCodeErrorMessageFromBackendIfNeeded() {
        // Backend flags have a fixed priority: expired wins over unknown, and when neither is set
        // the error is cleared. Because updateUI calls this, any refresh replaces the six-digit
        // message set locally.
        val field = findViewById<OutlinedTextField>(R.id.choosePasswordConfirmationCodeTextField)

        if (isExpiredConfirmationCode)
            field.error = getString(R.string.message_expired_confirmation_code)
        else if (isUnknownConfirmationCode)
            field.error = getString(R.string.message_invalid_confirmation_code)
        else
            field.error = null
    }

    fun updateConfirmationCodeErrorMessageIfNeeded() {
        val id = R.id.choosePasswordConfirmationCodeTextField
        // An empty field gets no message. This method only ever sets an error; clearing happens in
        // the backend method above.
        if (findViewById<OutlinedTextField>(id).text.isNotNullOrEmpty() && !isValidConfirmationCode) {
            findViewById<OutlinedTextField>(id).error = getString(R.string.message_invalid_confirmation_code_six_digits)
        }
    }

    fun updatePasswordErrorMessageIfNeeded() {
        // The repeat field is re-checked first, because changing the password can make two
        // matching entries differ.
        updateRepeatPasswordErrorMessageIfNeeded()

        val id = R.id.passwordTextField
        // An empty password gets no message. Otherwise the message is whatever
        // passwordValidationError renders for this context.
        if (findViewById<TextField>(id).text.isNotNullOrEmpty()) {
            findViewById<TextField>(id).error = passwordValidationError.toString(this)
        }
    }

    fun updateRepeatPasswordErrorMessageIfNeeded() {
        val id = R.id.repeatPasswordTextField
        if (findViewById<TextField>(id).text.isNotNullOrEmpty()) {
            // A null message clears the error once both entries match.
            val message = if (hasEqualPasswords) null else getString(R.string.passwords_do_not_match)
            findViewById<TextField>(id).error = message
        }
    }

    // endregion

    // MARK: - Appearance

    override fun onCreate() {
        super.onCreate()

        // Toolbar.
        initialiseToolbar(
            R.drawable.ic_arrow_back,
            getString(if (isPasswordForgottenFlow) R.string.choose_new_password_title else R.string.choose_password_title)
        )

        // Hide ProgressBar when (starting from) forgot password flow.
        findViewById<ProgressBar>(R.id.choosePasswordProgressBar).isVisible = !isPasswordForgottenFlow

        // Password (with validation) and repeated password.
        findViewById<TextField>(R.id.passwordTextField).onTextChangedListener = { onPasswordChanged(it) }
        // Validation messages are computed in these callbacks, while the onTextChangedListener
        // lambdas only forward text to the delegate.
        findViewById<TextField>(R.id.passwordTextField).setOnErrorMessageDebouncedListener(this) {
            updatePasswordErrorMessageIfNeeded()
        }
        findViewById<TextField>(R.id.repeatPasswordTextField).onTextChangedListener = { delegate.onRepeatPasswordChanged(it) }
        // When a code must be entered, the repeat field moves on to the code field instead of
        // submitting, and the code field's editor action submits. In the other flows the repeat
        // field shows GO and submits directly.
        findViewById<TextField>(R.id.repeatPasswordTextField).imeOptions = if (mustEnterConfirmationCode) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_GO
        findViewById<TextField>(R.id.repeatPasswordTextField).onEditorActionListener = if (mustEnterConfirmationCode) null else { _, _ -> delegate.onContinueButtonClicked() }
        findViewById<TextField>(R.id.repeatPasswordTextField).setOnErrorMessageDebouncedListener(this) {
            updateRepeatPasswordErrorMessageIfNeeded()
        }

        // Confirmation code.
        findViewById<ConstraintLayout>(R.id.choosePasswordConfirmationCodeContainer).isVisible = mustEnterConfirmationCode
        // The listeners are wired even when the container is hidden, which happens in every flow
        // except the confirmation-code one.
        findViewById<OutlinedTextField>(R.id.choosePasswordConfirmationCodeTextField).onTextChangedListener = { delegate.onConfirmationCodeChanged(it) }
        findViewById<OutlinedTextField>(R.id.choosePasswordConfirmationCodeTextField).onEditorActionListener = { _, _ -> delegate.onContinueButtonClicked() }
        findViewById<OutlinedTextField>(R.id.choosePasswordConfirmationCodeTextField).setOnErrorMessageDebouncedListener(this) {
            updateConfirmationCodeErrorMessageIfNeeded()
        }

        // Continue button.
        findViewById<FloatingActionButton>(R.id.choosePasswordContinueButton).setOnClickListener { delegate.onContinueButtonClicked() }

        // Determine the initial focus of the activity.
        if (!mustEnterConfirmationCode) {
            // In the confirmation-code flow, no initial focus is requested here.
            findViewById<TextField>(R.id.passwordTextField).requestFocusAndShowKeyboard()
        }

        // Init UI.
        updateUI(animated = false)
    }

    override fun onResume() {
        super.onResume()
        // Animates from 0 to 33 over 600 ms on every resume, including returns from later screens.
        findViewById<ProgressBar>(R.id.choosePasswordProgressBar).setProgressAnimated(0, 33, 600L)
    }

    override fun onPause() {
        super.onPause()
        // Hidden on pause so the keyboard does not stay open over the next activity.
        hideKeyboard()
    }

    /**
     * The first call from onCreate passes false, so the initial state appears without a
     * transition.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }

        // Loading indicator.
        findViewById<ProgressBar>(R.id.choosePasswordActivityIndicator).isVisible = isLoading

        // ContinueButton.
        findViewById<FloatingActionButton>(R.id.choosePasswordContinueButton).isEnabled = canContinue

        // Error messages.
        updateConfirmationCodeErrorMessageFromBackendIfNeeded()
    }

    // MARK: Interaction

    override fun onBackPressed() {
        // Back is routed through the delegate instead of finishing directly. The delegate decides
        // and may call navigateBack.
        delegate.onBackButtonClicked()
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
        }

        // The superclass result is returned even after the home button was handled.
        return super.onOptionsItemSelected(menuItem)
    }

    // MARK: - Navigation

    override fun navigateToConfirmAccountPage(controllerPreparationHandler: (Any) -> Unit) {
        // The handler is passed on with the target activity, so the caller can prepare it before
        // it shows.
        startActivity(ConfirmAccountViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ConfirmTwoStepsVerificationViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(PinViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    // MARK: - Snackbars

    override fun getSnackBarAnchor(): View {
        // Snackbars are anchored to the continue button.
        return findViewById<FloatingActionButton>(R.id.choosePasswordContinueButton)
    }
}

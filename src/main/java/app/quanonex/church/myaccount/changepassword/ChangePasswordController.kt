/*
 * Holds the change-password form state for a ChangePasswordView and submits it through
 * SessionRepository. The view reports typed text through the Delegate callbacks, and each setter
 * stores the value and calls notifyDataChanged. The view then reads the derived flags back through
 * DataSource. On finish, the request runs only when canContinue holds; it runs on Dispatchers.IO
 * with loading switched on around the call. Success informs this class's own delegate and
 * navigates back, while any exception goes to handleException.
 */
package app.quanonex.church.myaccount.changepassword

import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.isInvalidUsernameOrPassword
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.PasswordValidationError
import app.quanonex.church.model.PasswordValidator
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers

class ChangePasswordController(
    private val view: ChangePasswordView,
    private val passwordValidator: PasswordValidator,
    private val sessionRepository: SessionRepository
) : DonkeyController(view = view, sessionRepositorySubject = sessionRepository),
    ChangePasswordView.DataSource,
    ChangePasswordView.Delegate
{

    interface Delegate {

        fun onPasswordChanged()
    }

    var delegate: Delegate? = null

    // Registers on the view at construction, so the view's input and state queries reach this
    // controller from the start.
    init {
        view.dataSource = this
        view.delegate = this
    }

    // Private properties
    
    private var loading = false
        set(value) {
            field = value
            // Every change to loading or to an input field triggers a view refresh, so the view
            // re-reads the DataSource values after each keystroke or state switch.
            view.notifyDataChanged()
        }

    private var currentPassword: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var newPassword: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var repeatPassword: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    // Computed properties

    private val canContinue: Boolean
        get() {
            // Submission needs a non-empty current password, a new password the validator accepts,
            // an identical repeat and no request in flight. For example, "abc1" and "abc2" fail on
            // hasEqualPasswords even if both are valid.
            return currentPassword.isNotEmpty() &&
                hasValidPassword &&
                hasEqualPasswords &&
                !loading
        }

    private val hasEqualPasswords: Boolean
        get() {
            return newPassword == repeatPassword
        }

    private val hasValidPassword: Boolean
        get() {
            return passwordValidationError == PasswordValidationError.NONE
        }

    private val passwordValidationError: PasswordValidationError
        get() {
            // Re-validates on every read with no caching, so the result always reflects the latest
            // newPassword.
            return passwordValidator.validate(newPassword)
        }

    // Private methods

    private fun changePassword() = launchWithSupervisorScope(Dispatchers.IO) {
        // Makes canContinue false, which disables finishing while the request is running.
        loading = true

        try {
            sessionRepository.changePassword(
                currentPassword = currentPassword,
                newPassword = newPassword
            )

            delegate?.onPasswordChanged()
            view.navigateBack()
        }

        catch (exception: Exception) {
            handleException(exception)
        }

        // Also reached after a caught failure, because handleException does not rethrow, so
        // loading is reset in both outcomes.
        loading = false
    }

    private fun changePasswordIfPossible() {
        // Ignores the finish action when the form is not ready. This matters for the keyboard
        // action on the repeat field, which is not gated by the menu item's enabled state.
        if (!canContinue) return
        changePassword()
    }

    private fun handleException(exception: Exception) {
        // An invalid credentials API error is shown as a wrong current password. Any other error
        // goes to the generic error handling of the base class.
        if (exception is DonkeyApiException && exception.isInvalidUsernameOrPassword()) {
            view.notifyErrorOccurred(
                errorMessageType = ErrorMessageType.INVALID_CURRENT_PASSWORD
            )
        }

        else {
            onErrorOccurred(DonkeyError(exception))
        }
    }

    // ChangePasswordView.DataSource

    override fun canFinish(): Boolean =
        canContinue

    override fun hasEqualPasswords(): Boolean =
        hasEqualPasswords

    override fun isLoading(): Boolean =
        loading

    override fun passwordValidationError(): PasswordValidationError =
        passwordValidationError

    // ChangePasswordView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onCurrentPasswordChanged(password: String) {
        currentPassword = password
    }

    override fun onFinishButtonClicked() {
        changePasswordIfPossible()
    }

    override fun onNewPasswordChanged(password: String) {
        newPassword = password
    }

    override fun onRepeatPasswordChanged(password: String) {
        repeatPassword = password
    }
}

/*
 * Controller for the screen shown after a forgot-password email has been sent: it serves as the
 * view's data source and delegate, and it turns taps into navigation, opening the mail app or a
 * resend request. `emailAddress` must be set before the screen resumes, or the screen navigates
 * straight back. The address is saved to and restored from the view's bundle. Resending runs on
 * the IO dispatcher and flips `canSendForgotPasswordEmailAgain`, whose setter asks the view to
 * redraw.
 */
package app.quanonex.church.signin.forgotpasswordemail

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.signin.choosepassword.ChoosePasswordController
import app.quanonex.church.signin.choosepassword.ChoosePasswordView

import kotlinx.coroutines.Dispatchers

class ForgotPasswordEmailController(private val view: ForgotPasswordEmailView, private val sessionRepository: SessionRepository) : DonkeyController(view, sessionRepository), ForgotPasswordEmailView.DataSource, ForgotPasswordEmailView.Delegate {

    // <Save/restore>

    var emailAddress: String? = null

    // </Save/restore>

    // ForgotPasswordEmailView: DATA SOURCE

    override fun emailAddress() = emailAddress

    /**
     * Exposes the private flag declared below; that flag's setter is what refreshes the view.
     */
    override fun canSendForgotPasswordEmailAgain() = canSendForgotPasswordEmailAgain

    // ForgotPasswordEmailView: DELEGATE

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onChooseNewPasswordButtonClicked() {
        navigateToChoosePasswordPage()
    }

    override fun onOpenMyInBoxButtonClicked() {
        view.openMailApp()
    }

    override fun onSendForgotPasswordEmailAgainButtonClicked() {
        sendForgotPasswordEmailAgainIfPossible()
    }

    // DonkeyController

    override fun onViewResume() {
        super.onViewResume()

        // Without an address the screen can neither resend nor continue, so it closes itself.
        if (emailAddress == null) {
            view.navigateBack()
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState = savedState)

        // Restore controller properties
        with(savedState.bundle) {
            // A missing key restores as null, which then makes `onViewResume` navigate back.
            emailAddress = if (containsKey(KEY_EMAIL_ADDRESS)) get(KEY_EMAIL_ADDRESS) as String else null
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state = state)

        // Save controller properties
        with(state.bundle) {
            emailAddress.also {
                if (it == null) {
                    // The key is removed when the address is null, so an older saved value cannot
                    // come back on restore.
                    remove(KEY_EMAIL_ADDRESS)
                } else {
                    // Stored as a CharSequence; restore reads it back with `get` and casts it to
                    // String.
                    putCharSequence(KEY_EMAIL_ADDRESS, it)
                }
            }
        }
    }

    // Functions

    private fun sendForgotPasswordEmailAgainIfPossible() {
        // Try to send the 'forgot password' email again.
        val emailAddr = emailAddress ?: return

        // When the email can't be sent again, stop
        if (!canSendForgotPasswordEmailAgain) {
            // For example, while a resend is in flight the flag is false, so a second tap does
            // nothing.
            return
        }

        // The request runs off the main thread. The flag is cleared at the start and set back to
        // true only if the request fails, so after one successful resend the button stays
        // disabled.
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                // Prevent user from tapping the button again
                canSendForgotPasswordEmailAgain = false

                /* API: Forgot password */
                sessionRepository.sendForgotPasswordEmail(emailAddr)

                // Update UI
                view.notifyInformationMessage(InformationMessageType.FORGOT_PASSWORD_EMAIL_SEND_AGAIN)
            } catch (error: Exception) {
                // Allow the user to retry sending the 'forgot password' email
                canSendForgotPasswordEmailAgain = true

                // Display error msg
                onErrorOccurred(DonkeyError(error))
            }
        }
    }

    private fun navigateToChoosePasswordPage() {
        val emailAddr = emailAddress ?: return
        view.navigateToChoosePasswordPage { controller ->
            val controller = controller as ChoosePasswordController

            // Set properties for dataSource
            controller.emailAddress = emailAddr
            // Tells the next screen that it belongs to the forgot-password path with a
            // confirmation code.
            controller.choosePasswordFlow = ChoosePasswordView.ChoosePasswordFlow.FORGOT_PASSWORD_WITH_CONFIRMATION_CODE
        }
    }

    // Private properties

    private var canSendForgotPasswordEmailAgain = true
        set(value) {
            field = value
            // Each change asks the view to redraw, so the resend button's enabled state follows
            // the flag.
            view.notifyDataChanged()
        }

    // Init/close

    init {
        // Registers itself with the view on construction, so the view must exist before this
        // controller is created.
        view.dataSource = this
        view.delegate = this
    }

    // Constants

    companion object {
        /**
         * Bundle key for the saved email address.
         */
        private const val KEY_EMAIL_ADDRESS = "emailAddress"
    }
}

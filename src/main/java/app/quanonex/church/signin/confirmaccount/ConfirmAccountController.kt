package app.quanonex.church.signin.confirmaccount

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.signin.enterpassword.EnterPasswordController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Polls every 2 seconds while resumed until the account is confirmed, then routes to
 * create-profile or enter-password.
 */
class ConfirmAccountController(
    private val view: ConfirmAccountView,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    ConfirmAccountView.DataSource,
    ConfirmAccountView.Delegate {

    private companion object {
        /**
         * Same key for save and restore; changing it loses the email on restore.
         */
        private const val EXTRA_EMAIL_ADDRESS = "emailAddress"
    }

    // Variable - Private
    private var checkEmailAddressJob: Job? = null
    private var canSendConfirmAccountEmailAgain: Boolean = true

    // Variable - DataSource
    var emailAddress: String? = null

    // View - Init
    init {
        view.dataSource = this
        view.delegate = this
    }

    // Coroutine Callback
    private fun checkIfUserAlreadyHasConfirmedHisAccount() {
        // Get email address, return if email address is null
        val emailAddress = emailAddress ?: return

        // Set check email address job
        checkEmailAddressJob = launchWithSupervisorScopeAndReturnJob(Dispatchers.Main) {
            // Errors are only logged, so a failed check still waits and retries instead of
            // stopping the polling.
            try {
                // Check email address
                val response = sessionRepository.checkEmailAddress(emailAddress)

                // Continue - Check if response confirmed account is true
                if (response.isConfirmed) {
                    // Navigate to next page
                    navigateToNextPage()
                    // Stops the polling; otherwise the delay and recursive call would keep
                    // checking after navigation.
                    return@launchWithSupervisorScopeAndReturnJob
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Delay 2 seconds
            delay(2000)

            // Check if user has already confirmed his account
            checkIfUserAlreadyHasConfirmedHisAccount()
        }
    }

    private fun resendConfirmAccountEmail() {
        launchWithSupervisorScope(Dispatchers.Main) {
            // Get email address, return if email address is null
            val emailAddress = emailAddress ?: return@launchWithSupervisorScope

            // Disabled before the request so repeated taps can't send twice; it is re-enabled only
            // on failure, so after a success resending stays off for this controller.
            try {
                // Set can send confirm account email again
                setCanSendConfirmAccountEmailAgain(false)

                // Resend confirmation code
                sessionRepository.resendConfirmationCode(emailAddress)

                // Notify information message
                view.notifyInformationMessage(InformationMessageType.CONFIRM_ACCOUNT_EMAIL_SEND_AGAIN)
            } catch (e: Exception) {
                // Set can send confirm account email again
                setCanSendConfirmAccountEmailAgain(true)

                // Notify error
                onErrorOccurred(DonkeyError(e))
            }
        }
    }

    // Navigate
    private fun navigateToEnterPasswordPage() {
        view.navigateToEnterPasswordPage { controller ->
            val enterPasswordController = controller as EnterPasswordController

            // Set email address
            enterPasswordController.emailAddress = emailAddress
        }
    }

    /**
     * The email is passed on only to the enter-password page.
     */
    private fun navigateToNextPage() {
        // Continue - Check if user can sign in
        if (sessionRepository.canSignIn) {
            view.navigateToCreateProfilePage()

        // Break
        } else {
            navigateToEnterPasswordPage()
        }
    }

    // Resend Confirm Account Email
    private fun resendConfirmAccountEmailIfPossible() {
        // Continue - Check if we can send confirm account email again
        if (canSendConfirmAccountEmailAgain) {
            resendConfirmAccountEmail()
        }
    }

    // Setter
    private fun resetSessionAndNavigateToEnterEmailPage() {
        // Reset session
        sessionRepository.resetEmailAddressAndPassword()

        // Navigate to enter email page
        view.navigateToEnterEmailPage()
    }

    /**
     * Notifies the view so it re-reads canSendConfirmAccountEmailAgain through the DataSource.
     */
    private fun setCanSendConfirmAccountEmailAgain(value: Boolean) {
        // Set can send confirm account email again
        canSendConfirmAccountEmailAgain = value

        // Notify data changed
        view.notifyDataChanged()
    }

    // DataSource Callback - Can Send Confirm Account Email Again
    override fun canSendConfirmAccountEmailAgain(): Boolean {
        return canSendConfirmAccountEmailAgain
    }

    // DataSource Callback - Email Address
    override fun emailAddress(): String? {
        return emailAddress
    }

    // View Delegate Callback - Back
    override fun onBackButtonClicked() {}

    // View Delegate Callback - Open My InBox
    override fun onOpenMyInBoxButtonClicked() {
        view.openMailApp()
    }

    // View Delegate Callback - Send Confirm Account Email Again
    override fun onSendConfirmAccountEmailAgainButtonClicked() {
        resendConfirmAccountEmailIfPossible()
    }

    // Donkey Controller Life Cycle - Create
    override fun onViewCreate() {
        super.onViewCreate()

        // Continue - Check if email address is null
        if (emailAddress == null) {
            // With no email there is nothing to poll or resend, so the user must enter one first.
            view.navigateToEnterEmailPage()
        }
    }

    // Donkey Controller Life Cycle - Pause
    override fun onViewPause() {
        super.onViewPause()

        // Cancel job of checking if user already has confirmed his account
        checkEmailAddressJob?.cancel()
    }

    // Donkey Controller Life Cycle - Restore
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        // Restore - Email address (required)
        val bundle = savedState.bundle
        val restoredEmailAddress = if (bundle.containsKey(EXTRA_EMAIL_ADDRESS)) {
            // Saved with putCharSequence but read back as String, so anything other than a String
            // under this key fails the cast.
            bundle.get(EXTRA_EMAIL_ADDRESS) as String
        } else {
            null
        }
        // Throws if the saved state lacks an email address; onViewSave removes the key when
        // emailAddress is null.
        emailAddress = restoredEmailAddress!!
    }

    // Donkey Controller Life Cycle - Resume
    override fun onViewResume() {
        super.onViewResume()

        // Check if user has already confirmed his account
        checkIfUserAlreadyHasConfirmedHisAccount()
    }

    // Donkey Controller Life Cycle - Save
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        // Save - Email Address
        val bundle = state.bundle

        if (emailAddress == null) {
            bundle.remove(EXTRA_EMAIL_ADDRESS)
        } else {
            bundle.putCharSequence(EXTRA_EMAIL_ADDRESS, emailAddress)
        }
    }

    // View Delegate Callback - Wrong Email Address
    override fun onWrongEmailAddressButtonClicked() {
        resetSessionAndNavigateToEnterEmailPage()
    }
}

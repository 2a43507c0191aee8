/*
 * Drives the password step of sign-in. It holds the typed password and a loading flag, answers the
 * view's state queries and turns the view's button events into repository calls. Each action runs
 * as a coroutine on the main dispatcher and is gated by the loading flag. On success it navigates
 * to the two-step confirmation page, the forgot-password email page or the main page. The email
 * address must be set by the caller or restored from saved state before the view resumes, or the
 * page closes itself.
 */
package app.quanonex.church.signin.enterpassword

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailController
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationController
import app.quanonex.church.twostepsverification.confirm.TwoStepsVerificationType
import kotlinx.coroutines.Dispatchers

class EnterPasswordController(
    private val view: EnterPasswordView,
    private val signedInUserRepository: SignedInUserRepository,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), EnterPasswordView.DataSource, EnterPasswordView.Delegate {

    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    var emailAddress: String? = null
    /**
     * Text of the password field, kept only in memory: onViewSave never writes it, and it is
     * handed to the confirmation controller when two-step verification is needed.
     */
    private var password = ""

    /**
     * True while a sign-in or forgot-password request is running; both actions check it before
     * starting, so a repeated tap is ignored until the first request finishes.
     */
    private var isLoading = false

    // ---------------------------------------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------------------------------------

    init {
        // Wiring happens in the constructor, so the view has its data source and delegate before
        // any later call reaches it.
        view.dataSource = this
        view.delegate = this
    }

    // ---------------------------------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------------------------------

    private fun sendForgotPasswordEmailIfPossible() {
        // Runs on the main dispatcher, so the loading flag and the view updates change on the main
        // thread between suspension points.
        launchWithSupervisorScope(Dispatchers.Main) {
            // A local copy is needed because the mutable property cannot be smart cast; with no
            // email the coroutine ends without touching the loading flag.
            val emailAddress = emailAddress ?: return@launchWithSupervisorScope
            if (!canSendForgotPasswordEmail) return@launchWithSupervisorScope

            // Loading is set before the request, so a second tap fails the guard above; it is
            // cleared below after either success or a caught error.
            setLoading(true)
            try {
                sessionRepository.sendForgotPasswordEmail(emailAddress)
                navigateToForgotPasswordEmailPage()
            }
            catch (error: Exception) {
                // An Exception from the request or the navigation is reported here rather than
                // propagated, so the line below still clears loading and the user can retry.
                onErrorOccurred(DonkeyError(error))
            }
            setLoading(false)
        }
    }

    private fun signInIfPossible() {
        launchWithSupervisorScope(Dispatchers.Main) {
            val emailAddress = emailAddress ?: return@launchWithSupervisorScope
            // Example: a password of three spaces is blank, so canContinue is false and nothing is
            // sent, even if the view left its button enabled.
            if (!canContinue) return@launchWithSupervisorScope

            setLoading(true)
            try {
                sessionRepository.signIn(emailAddress, password)
                // Navigation runs only if signIn returned without throwing.
                navigateToNextPage()
            }
            catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }
            setLoading(false)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------------------------------

    private fun navigateToConfirmTwoStepsVerificationPage() {
        val emailAddress = emailAddress ?: return
        // Without a phone number the method returns without navigating, and the page stays open
        // once loading ends.
        val phoneNumber = sessionRepository.mfaPhoneNumber ?: return

        // The callback receives the new page's controller as Any, and the cast throws unless it is
        // a ConfirmTwoStepsVerificationController; the email and password go along so the next
        // page has the credentials typed here.
        view.navigateToConfirmTwoStepsVerificationPage { controller ->
            val confirmController = controller as ConfirmTwoStepsVerificationController
            confirmController.twoStepsVerificationType = TwoStepsVerificationType.SIGN_IN
            confirmController.emailAddress = emailAddress
            confirmController.password = password
            confirmController.phoneNumber = phoneNumber
        }
    }

    private fun navigateToForgotPasswordEmailPage() {
        val emailAddress = emailAddress ?: return

        view.navigateToForgotPasswordEmailPage { controller ->
            (controller as ForgotPasswordEmailController).emailAddress = emailAddress
        }
    }

    private fun navigateToNextPage() {
        // Read after signIn has returned: true leads to two-step confirmation, false goes straight
        // to the main page.
        if (sessionRepository.mustConfirmSignIn)
            navigateToConfirmTwoStepsVerificationPage()
        else view.navigateToMainPage()
    }

    // ---------------------------------------------------------------------------------------------
    // Mutations
    // ---------------------------------------------------------------------------------------------

    private fun setLoading(isLoading: Boolean) {
        // Each state change is followed by notifyDataChanged so the view re-reads the DataSource
        // getters; without it, buttons and the spinner would show stale state.
        this.isLoading = isLoading
        view.notifyDataChanged()
    }

    private fun setPassword(password: String) {
        this.password = password
        view.notifyDataChanged()
    }

    // ---------------------------------------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------------------------------------

    private val canContinue: Boolean
        get() = password.isNotBlank() && !isLoading

    private val canSendForgotPasswordEmail: Boolean
        get() = !isLoading

    // ---------------------------------------------------------------------------------------------
    // EnterPasswordView.DataSource implementation
    // ---------------------------------------------------------------------------------------------

    override fun canContinue() =
        canContinue

    override fun canSendForgotPasswordEmail() =
        canSendForgotPasswordEmail

    override fun isLoading() =
        isLoading

    // ---------------------------------------------------------------------------------------------
    // EnterPasswordView.Delegate implementation
    // ---------------------------------------------------------------------------------------------

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onContinueButtonClicked() {
        signInIfPossible()
    }

    override fun onForgotPasswordButtonClicked() {
        sendForgotPasswordEmailIfPossible()
    }

    override fun onPasswordChanged(password: String) {
        setPassword(password)
    }

    // ---------------------------------------------------------------------------------------------
    // DonkeyController overrides
    // ---------------------------------------------------------------------------------------------

    override fun onViewRestore(savedState: BetterBundle) {
        // The email is stored with putCharSequence and read back with a cast to String; a missing
        // key sets it to null, which makes onViewResume close the page.
        super.onViewRestore(savedState)

        val bundle = savedState.bundle
        emailAddress = if (bundle.containsKey("emailAddress"))
            bundle.get("emailAddress") as String
        else null
    }

    override fun onViewResume() {
        super.onViewResume()
        // A null email leaves nothing to sign in with, so the page goes back instead of showing a
        // form that cannot submit.
        if (emailAddress == null)
            view.navigateBack()
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        // Local copy for the smart cast; removing the key when the email is null keeps an older
        // saved value from being restored later.
        val emailAddress = emailAddress
        val bundle = state.bundle
        if (emailAddress == null)
            bundle.remove("emailAddress")
        else bundle.putCharSequence("emailAddress", emailAddress)
    }
}

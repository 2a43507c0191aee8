/*
 * Drives a screen where a user who forgot their giving PIN either re-enters their account password
 * or asks for a password-reset email. The controller registers itself as the view's data source
 * and delegate, so taps arrive through the delegate methods and the view reads button and loading
 * state back through the data source. Both requests run on the IO dispatcher behind a synchronized
 * check-and-set of loading. Before leaving for the two-step or email branch, the controller
 * records a ForgotPinFlow in GivingRepository so later screens know which branch was taken, and
 * resuming this screen clears it.
 */
package app.quanonex.church.main.giving.pin.forgot

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.ForgotPinFlow
import app.quanonex.church.model.ForgotPinFlowType
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailController
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationController
import app.quanonex.church.twostepsverification.confirm.TwoStepsVerificationType
import kotlinx.coroutines.Dispatchers

class ForgotPinController(
    private val view: ForgotPinView,
    private val signedInUserRepository: SignedInUserRepository,
    private val givingRepository: GivingRepository,
    private val sessionRepository: SessionRepository,
) : DonkeyController(view, sessionRepository), ForgotPinView.DataSource, ForgotPinView.Delegate {
    /**
     * Both are set by whoever opens this screen and are handed unchanged to the PIN page, and
     * pinFlow also to the two-step or ForgotPinFlow paths.
     */
    var pinControllerDelegate: PinController.Delegate? = null
    var pinFlow: PinFlow = PinFlow()

    /**
     * Each write to loading or password calls notifyDataChanged so the view re-reads canContinue,
     * canSendForgotPasswordEmail and isLoading; writes also come from the IO coroutine.
     */
    private var loading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var password = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * A blank password such as "  " keeps Continue disabled, as does any request already in
     * flight.
     */
    private val canContinue: Boolean
        get() = password.isNotBlank() && !loading
    private val canSendForgotPasswordEmail: Boolean
        get() = !loading
    private val emailAddress: String
        get() = signedInUser.emailAddress
    /**
     * Force-unwrapped, so reading emailAddress throws if the repository holds no signed-in user.
     */
    private val signedInUser: SignedInUser
        get() = signedInUserRepository.signedInUser!!

    init {
        view.dataSource = this
        view.delegate = this
    }

    // Helpers
    private fun sendForgotPasswordEmailIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Checking the flag and setting loading inside one lock means two quick taps start at
            // most one request, because the second sees loading true and returns.
            synchronized(this@ForgotPinController) {
                if (!canSendForgotPasswordEmail) return@launchWithSupervisorScope
                loading = true
            }

            try {
                sessionRepository.sendForgotPasswordEmail(emailAddress)
                // The combined flow type is stored only after the email request succeeds, just
                // before navigating away.
                givingRepository.forgotPinFlow = ForgotPinFlow(ForgotPinFlowType.FORGOT_PIN_AND_FORGOT_PASSWORD, pinFlow)
                navigateToForgotPasswordEmailPage()
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            // Reached after success or after a caught exception, so the buttons are re-enabled
            // either way.
            loading = false
        }
    }

    private fun signInIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            synchronized(this@ForgotPinController) {
                if (!canContinue) return@launchWithSupervisorScope
                loading = true
            }

            try {
                sessionRepository.signIn(emailAddress, password)
                navigateToNextPage()
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            loading = false
        }
    }

    private fun navigateToConfirmTwoStepsVerificationPage() {
        // Without a stored MFA phone number this returns silently and no page opens.
        val phoneNumber  = sessionRepository.mfaPhoneNumber ?: return
        view.navigateToConfirmTwoStepsVerificationPage { controller ->
            (controller as ConfirmTwoStepsVerificationController).let {
                it.twoStepsVerificationType = TwoStepsVerificationType.SIGN_IN
                it.emailAddress             = emailAddress
                it.password                 = password
                it.phoneNumber              = phoneNumber
                it.pinFlow                  = pinFlow
            }
        }
    }

    private fun navigateToForgotPasswordEmailPage() {
        view.navigateToForgotPasswordEmailPage { controller ->
            (controller as ForgotPasswordEmailController).emailAddress = emailAddress
        }
    }

    private fun navigateToNextPage() {
        // mustConfirmSignIn is read after signIn returns, choosing between the two-step
        // verification branch and going straight to the PIN page.
        if (sessionRepository.mustConfirmSignIn) {
            givingRepository.forgotPinFlow = ForgotPinFlow(ForgotPinFlowType.FORGOT_PIN, pinFlow)
            navigateToConfirmTwoStepsVerificationPage()
        } else {
            navigateToPinPage()
        }
    }

    private fun navigateToPinPage() {
        view.navigateToPinPage { controller ->
            (controller as PinController).let {
                it.delegate = pinControllerDelegate
                it.pinFlow  = pinFlow
            }
        }
    }

    private fun passwordChanged(newPassword: String) {
        password = newPassword
    }

    // ForgotPinViewDataSource
    override fun canContinue(): Boolean = canContinue

    override fun canSendForgotPasswordEmail(): Boolean = canSendForgotPasswordEmail

    override fun isLoading(): Boolean = loading

    // ForgotPinViewDelegate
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
        passwordChanged(password)
    }

    // DonkeyController
    override fun onViewResume() {
        super.onViewResume()
        // Coming back to this screen discards any flow recorded before leaving it, so a stale
        // branch does not carry into the next attempt.
        givingRepository.forgotPinFlow = null
    }
}

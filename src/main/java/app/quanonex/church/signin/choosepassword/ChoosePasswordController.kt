/*
 * Drives a password-choosing screen used either to sign up or to set a new password after a
 * forgot-password request. The view reads its state through the DataSource methods and reports
 * input through the Delegate methods, and each input change triggers a view refresh. On continue,
 * the controller checks the inputs. It then either signs up or confirms the new password and signs
 * in, both on Dispatchers.IO, and picks the next page from session and giving state. The email,
 * confirmation code and flow are written to the view state bundle and read back when the view is
 * restored.
 */
package app.quanonex.church.signin.choosepassword

import android.os.Parcelable
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.isExpiredConfirmationCode
import app.quanonex.church.api.isInvalidConfirmationCode
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.implies
import app.quanonex.church.common.extension.core.isDigitsOnly
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.donkey.MessageButtonType
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.ForgotPinFlowType
import app.quanonex.church.model.PasswordValidationError
import app.quanonex.church.model.PasswordValidator
import app.quanonex.church.model.PinFlow
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.signin.choosepassword.ChoosePasswordView.ChoosePasswordFlow
import app.quanonex.church.signin.confirmaccount.ConfirmAccountController
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationController
import app.quanonex.church.twostepsverification.confirm.TwoStepsVerificationType
import kotlinx.coroutines.Dispatchers

/**
 * Registers itself in init as both the data source and the delegate of its view, so the view can
 * query and notify it.
 */
internal class ChoosePasswordController(
    private val view: ChoosePasswordView,
    private val passwordValidator: PasswordValidator,
    private val givingRepository: GivingRepository,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    ChoosePasswordView.DataSource,
    ChoosePasswordView.Delegate {

    // Private properties

    private var confirmationCode: String? = null
    /**
     * Set from the server error by handleNewPasswordOrLoginException and cleared on every
     * confirmation code edit, so the error state lasts only until the user types again.
     */
    private var isExpiredConfirmationCode = false
    /**
     * Every change refreshes the view so canContinue is read again; while a request runs it is
     * true, which makes getCanContinue false and blocks a second submit.
     */
    private var isLoading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var isUnknownConfirmationCode = false
    /**
     * Validation and the equality check depend on both password fields, so each keystroke
     * refreshes the view through this setter.
     */
    private var password = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    // Properties

    var choosePasswordFlow = ChoosePasswordFlow.NORMAL
    /**
     * Public, so the caller opening this screen can set it; it is used for sign-up, sign-in and
     * the values handed to the next pages.
     */
    var emailAddress = ""
    private var repeatPassword = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    // Initialization

    init {
        view.dataSource = this
        view.delegate = this
        // Only when the view supplies both a confirmation code and an email does the flow switch
        // to FORGOT_PASSWORD; if either is null the flow keeps its current value, NORMAL by
        // default.
        view.confirmationCode?.let { confirmationCode ->
            view.email?.let { email ->
                this.confirmationCode = confirmationCode
                emailAddress = email
                choosePasswordFlow = ChoosePasswordFlow.FORGOT_PASSWORD
            }
        }
    }

    // Private methods

    private fun confirmNewPasswordAndLogin() {
        // confirmationCode is force-unwrapped here; continueIfPossible reaches this only after
        // getCanContinue, which in new-password flows requires a valid six-digit code.
        launchWithSupervisorScope(Dispatchers.IO) {
            isLoading = true
            try {
                sessionRepository.confirmNewPassword(confirmationCode!!, emailAddress, password)
                // Signs in with the same email and new password right after confirming it; a
                // failure in either call goes to the same handler.
                sessionRepository.signIn(emailAddress, password)
                navigateToNextPage()
            } catch (exception: Exception) {
                handleNewPasswordOrLoginException(exception)
            }
            // Reached after both success and failure, because every exception is caught above.
            isLoading = false
        }
    }

    /**
     * Serves as the SEND_AGAIN action of the confirmation-code error message; it resends the
     * forgot-password email for the current address and shows success as an information message.
     */
    private fun sendConfirmationCode() {
        launchWithSupervisorScope(Dispatchers.IO) {
            isLoading = true
            try {
                sessionRepository.sendForgotPasswordEmail(emailAddress)
                view.notifyInformationMessage(InformationMessageType.FORGOT_PASSWORD_EMAIL_SEND_AGAIN)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            isLoading = false
        }
    }

    /**
     * Used for every flow that is not a new-password flow; on success it opens the confirm-account
     * page with the same email.
     */
    private fun signUp() {
        launchWithSupervisorScope(Dispatchers.IO) {
            isLoading = true
            try {
                sessionRepository.signUp(emailAddress, password)
                navigateToConfirmAccountPage()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            isLoading = false
        }
    }

    private fun continueIfPossible() {
        if (!getCanContinue()) return
        // FORGOT_PASSWORD and FORGOT_PASSWORD_WITH_CONFIRMATION_CODE confirm a new password; any
        // other flow, NORMAL included, signs up.
        if (isNewPasswordFlow()) {
            confirmNewPasswordAndLogin()
        } else {
            signUp()
        }
    }

    private fun getCanContinue(): Boolean {
        // The confirmation code is tied through implies to new-password flows, so sign-up ignores
        // it; the password must pass the validator and match the repeat field, and no request may
        // be running.
        return isNewPasswordFlow().implies(getHasValidConfirmationCode()) &&
            getHasValidPassword() &&
            getHasEqualPasswords() &&
            !isLoading
    }

    private fun getHasEqualPasswords(): Boolean {
        return password == repeatPassword
    }

    private fun getHasValidConfirmationCode(): Boolean {
        // Example: "123456" passes, while "12345", "12a456" and a null code fail.
        confirmationCode?.let { confirmationCode ->
            return confirmationCode.count() == 6 && confirmationCode.isDigitsOnly()
        }
        return false
    }

    private fun getHasValidPassword(): Boolean {
        return getPasswordValidationError() == PasswordValidationError.NONE
    }

    private fun getPasswordValidationError(): PasswordValidationError {
        return passwordValidator.validate(password)
    }


    private fun handleNewPasswordOrLoginException(exception: Exception) {
        // An exception that is not a DonkeyApiException yields null here, so both flags become
        // false and the generic error path runs.
        val apiException = exception as? DonkeyApiException
        isExpiredConfirmationCode = apiException?.isExpiredConfirmationCode() == true
        isUnknownConfirmationCode = apiException?.isInvalidConfirmationCode() == true
        if (isExpiredConfirmationCode || isUnknownConfirmationCode) {
            view.notifyErrorOccurred(
                when {
                    // Order matters: the FORGOT_PASSWORD flow shows one message for both expired
                    // and unknown codes, and only other flows tell them apart. For example, an
                    // unknown code in FORGOT_PASSWORD_WITH_CONFIRMATION_CODE gives
                    // INVALID_CONFIRMATION_CODE.
                    choosePasswordFlow == ChoosePasswordFlow.FORGOT_PASSWORD -> ErrorMessageType.EXPIRED_FORGOT_PASSWORD_REQUEST
                    isExpiredConfirmationCode -> ErrorMessageType.EXPIRED_CONFIRMATION_CODE
                    else -> ErrorMessageType.INVALID_CONFIRMATION_CODE
                },
                messageButtonType = MessageButtonType.SEND_AGAIN
            ) { sendConfirmationCode() }
        } else {
            // Any other failure, including a non-API exception, goes to the shared error handling
            // without a resend option.
            onErrorOccurred(DonkeyError(exception))
        }
    }

    private fun isNewPasswordFlow(): Boolean {
        return choosePasswordFlow in listOf(
            ChoosePasswordFlow.FORGOT_PASSWORD,
            ChoosePasswordFlow.FORGOT_PASSWORD_WITH_CONFIRMATION_CODE
        )
    }

    private fun navigateToConfirmAccountPage() {
        view.navigateToConfirmAccountPage {
            (it as ConfirmAccountController).emailAddress = emailAddress
        }
    }

    private fun navigateToConfirmTwoStepsVerificationPage() {
        // If no MFA phone number is stored, nothing happens and the user stays on this screen.
        val phoneNumber = sessionRepository.mfaPhoneNumber ?: return
        view.navigateToConfirmTwoStepsVerificationPage {
            (it as ConfirmTwoStepsVerificationController).apply {
                this.emailAddress = this@ChoosePasswordController.emailAddress
                // The new password and email are handed to the two-step page, with SIGN_IN as the
                // verification type, and the success message is shown there.
                this.password = this@ChoosePasswordController.password
                this.phoneNumber = phoneNumber
                this.twoStepsVerificationType = TwoStepsVerificationType.SIGN_IN
                this.informationMessageType = InformationMessageType.PASSWORD_SUCCESSFULLY_CHANGED
            }
        }
    }

    private fun navigateToMainPage() {
        // The main page receives the password-changed message to display on arrival.
        val parameters = MainParameters(InformationMessageType.PASSWORD_SUCCESSFULLY_CHANGED)
        view.navigateToMainPage(parameters, TransactionType.MODAL_PUSH, IntentFlagType.CLEAR_TASK_CREATE_NEW_TASK)
    }

    private fun navigateToNextPage() {
        val forgotPinFlow = givingRepository.forgotPinFlow
        // Two-step verification comes first. Otherwise a pending forgot-PIN-and-forgot-password
        // flow continues with the PIN page, and only if neither applies is the main page opened.
        if (sessionRepository.mustConfirmSignIn) {
            navigateToConfirmTwoStepsVerificationPage()
        } else if (forgotPinFlow?.type == ForgotPinFlowType.FORGOT_PIN_AND_FORGOT_PASSWORD) {
            navigateToPinPage(forgotPinFlow.pinFlow)
        } else {
            navigateToMainPage()
        }
    }

    private fun navigateToPinPage(pinFlow: PinFlow) {
        view.navigateToPinPage {
            (it as PinController).pinFlow = pinFlow
        }
    }

    // ChoosePasswordView.DataSource

    override fun canContinue(): Boolean {
        return getCanContinue()
    }

    override fun choosePasswordFlow(): ChoosePasswordFlow {
        return choosePasswordFlow
    }

    override fun hasEqualPasswords(): Boolean {
        return getHasEqualPasswords()
    }

    override fun isExpiredConfirmationCode(): Boolean {
        return isExpiredConfirmationCode
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isUnknownConfirmationCode(): Boolean {
        return isUnknownConfirmationCode
    }

    override fun isValidConfirmationCode(): Boolean {
        return getHasValidConfirmationCode()
    }

    override fun passwordValidationError(): PasswordValidationError {
        return getPasswordValidationError()
    }

    // ChoosePasswordView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onConfirmationCodeChanged(confirmationCode: String) {
        // Clearing both server-side code errors on any edit hides the earlier message for the new
        // code.
        isExpiredConfirmationCode = false
        isUnknownConfirmationCode = false
        this.confirmationCode = confirmationCode
        // An explicit refresh is needed because confirmationCode, unlike the password fields, has
        // no refreshing setter.
        view.notifyDataChanged()
    }

    override fun onContinueButtonClicked() {
        continueIfPossible()
    }

    override fun onPasswordChanged(password: String) {
        this.password = password
    }

    override fun onRepeatPasswordChanged(password: String) {
        repeatPassword = password
    }

    // DonkeyController

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        // A missing key restores an empty email, while a missing code restores null.
        emailAddress = (if (bundle.containsKey("emailAddress")) bundle.get("emailAddress") as String else null) ?: ""
        confirmationCode = if (bundle.containsKey("confirmationCode")) bundle.get("confirmationCode") as String else null
        // The flow is stored as JSON, so it is read back through Moshi
        choosePasswordFlow = (if (bundle.containsKey("choosePasswordFlow")) {
            // A missing key or a null string falls back to NORMAL, and a parse failure is printed
            // and then rethrown.
            bundle.getString("choosePasswordFlow", null)?.let { json ->
                try {
                    moshi.adapter(ChoosePasswordFlow::class.java).fromJson(json)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    throw exception
                }
            }
        } else null) ?: ChoosePasswordFlow.NORMAL
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        state.bundle.putCharSequence("emailAddress", emailAddress)
        state.bundle.apply {
            // A null code removes any earlier saved value, so a later restore does not pick up a
            // stale code.
            confirmationCode?.let {
                putCharSequence("confirmationCode", it)
            } ?: remove("confirmationCode")
        }
        state.bundle.apply {
            val flow: Any = choosePasswordFlow
            // The flow is stored as a Parcelable when it is one, and otherwise as a Moshi JSON
            // string.
            if (flow is Parcelable) {
                putParcelable("choosePasswordFlow", flow)
            } else {
                putString("choosePasswordFlow", moshi.adapter(ChoosePasswordFlow::class.java).toJson(choosePasswordFlow))
            }
        }
    }
}

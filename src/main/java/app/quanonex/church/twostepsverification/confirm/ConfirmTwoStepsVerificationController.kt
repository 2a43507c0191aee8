/*
 * Runs a screen where the user enters a six-digit code to either confirm a sign-in or enable
 * two-step verification for the signed-in user. The controller registers itself as the view's data
 * source and delegate. The view pulls state through the getter methods and reports taps and edits
 * through the callback methods. Confirmation runs on the IO dispatcher, then moves on to the
 * enabled page, the pin page or the main page. Code errors turn into a send-again prompt. State is
 * written to a bundle on save and read back on restore, and restore leaves the page when the
 * chosen flow lacks its inputs.
 */
package app.quanonex.church.twostepsverification.confirm

import android.os.Parcelable
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.isExpiredConfirmationCode
import app.quanonex.church.api.isInvalidConfirmationCode
import app.quanonex.church.api.isInvalidOrExpiredMFASession
import app.quanonex.church.common.BetterBundle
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
import app.quanonex.church.model.PinFlow
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class ConfirmTwoStepsVerificationController(
    private val view: ConfirmTwoStepsVerificationView,
    private val signedInUserRepository: SignedInUserRepository,
    private val givingRepository: GivingRepository,
    private val sessionRepository: SessionRepository,
) : DonkeyController(view, sessionRepository), ConfirmTwoStepsVerificationView.DataSource, ConfirmTwoStepsVerificationView.Delegate {

    /**
     * Decides which repository call confirms and resends the code; restore also falls back to
     * SIGN_IN.
     */
    var twoStepsVerificationType: TwoStepsVerificationType = TwoStepsVerificationType.SIGN_IN

    var emailAddress: String = ""

    /**
     * Kept so that in SIGN_IN mode a resend can sign in again with the same credentials; it is
     * saved to and restored from the bundle.
     */
    var password: String = ""

    var phoneNumber: String = ""

    /**
     * Handed on to the main page through MainParameters when the flow ends there.
     */
    var informationMessageType: InformationMessageType? = null

    /**
     * Saved and restored with the rest of the state.
     */
    var pinFlow: PinFlow = PinFlow()

    /**
     * Every assignment refreshes the view, even when the value is unchanged.
     */
    private var confirmationCode: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var canResendConfirmationCode: Boolean = true
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var isLoading: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Unlike the fields above, the two error flags do not notify the view themselves. The view
     * sees them on the next notifyDataChanged, such as the isLoading reset after a failed
     * confirmation or the code assignment in onConfirmationCodeChanged.
     */
    private var isUnknownConfirmationCode: Boolean = false

    private var isExpiredConfirmationCode: Boolean = false

    private val canContinue: Boolean
        get() = hasValidConfirmationCode

    /**
     * For example "123456" passes, while "12345" (five characters) and "12a456" (not all digits)
     * fail.
     */
    private val hasValidConfirmationCode: Boolean
        get() = confirmationCode.length == 6 && confirmationCode.isDigitsOnly()

    /**
     * Wiring happens during construction, so the view can query state and report events as soon as
     * the controller exists.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    private fun confirmSignInOrMFAIfPossible() {
        // canContinue is checked before loading is set, so a tap with an invalid code does
        // nothing and never shows loading. A tap while loading does nothing either.
        if (isLoading || !canContinue) {
            return
        }

        isLoading = true

        // The catch takes any Exception, so the isLoading reset below runs after both success and
        // a handled failure, unless the handler itself throws.
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                when (twoStepsVerificationType) {
                    TwoStepsVerificationType.SIGN_IN -> sessionRepository.confirmSignIn(emailAddress, confirmationCode)
                    TwoStepsVerificationType.ENABLE -> signedInUserRepository.confirmMFA(confirmationCode)
                }

                // Reached only when the repository call returned without throwing.
                navigateToNextPage()
            } catch (e: Exception) {
                handleNewPasswordOrLoginException(e)
            }

            isLoading = false
        }
    }

    /**
     * Unlike confirmation, nothing here checks isLoading or canResendConfirmationCode, so each
     * call starts a new request.
     */
    private fun sendConfirmationCodeAgain() {
        launchWithSupervisorScope(Dispatchers.IO) {
            canResendConfirmationCode = false

            try {
                when (twoStepsVerificationType) {
                    // In SIGN_IN mode, resending means repeating the sign-in with the stored email
                    // and password.
                    TwoStepsVerificationType.SIGN_IN -> sessionRepository.signIn(emailAddress, password)
                    TwoStepsVerificationType.ENABLE -> signedInUserRepository.resendMFAConfirmationCode()
                }

                view.notifyInformationMessage(InformationMessageType.MFA_CONFIRMATION_CODE_SEND_AGAIN)
            } catch (e: Exception) {
                // The flag returns to true only on failure, so after a successful resend it stays
                // false for this controller.
                canResendConfirmationCode = true

                onErrorOccurred(DonkeyError(e))
            }
        }
    }

    private fun handleNewPasswordOrLoginException(exception: Exception) {
        val apiException = exception as? DonkeyApiException
        // An expired code and an invalid or expired MFA session both count as expired. A non-API
        // exception makes both flags false through the null-safe checks.
        isExpiredConfirmationCode = apiException?.isExpiredConfirmationCode() == true || apiException?.isInvalidOrExpiredMFASession() == true
        isUnknownConfirmationCode = apiException?.isInvalidConfirmationCode() == true

        if (isExpiredConfirmationCode || isUnknownConfirmationCode) {
            // If both flags were set, the expired message wins. Either way, the prompt's
            // send-again button triggers a resend.
            view.notifyErrorOccurred(
                errorMessageType = if (isExpiredConfirmationCode) ErrorMessageType.EXPIRED_CONFIRMATION_CODE else ErrorMessageType.INVALID_CONFIRMATION_CODE,
                messageButtonType = MessageButtonType.SEND_AGAIN,
                callback = {
                    sendConfirmationCodeAgain()
                },
            )
        } else {
            // Any other failure goes to the base controller's generic error handling.
            onErrorOccurred(DonkeyError(exception))
        }
    }

    private fun navigateBackIfPossible() {
        // Back is ignored while a confirmation is in progress.
        if (isLoading) {
            return
        }

        view.navigateBack()
    }

    private fun navigateToMainPage() {
        // Opens the main page modally with the task-clearing intent flag type, carrying the stored
        // information message.
        view.navigateToMainPage(
            parameters = MainParameters(informationMessageType = informationMessageType),
            transactionType = TransactionType.MODAL_PUSH,
            intentFlagType = IntentFlagType.CLEAR_TASK_CREATE_NEW_TASK,
        )
    }

    private fun navigateToNextPage() {
        // Order matters: ENABLE always goes to the enabled page, even when a forgot-pin flow is
        // pending. Only a sign-in with a pending forgot-pin flow goes to the pin page, and
        // everything else goes to the main page.
        val forgotPinParameters = givingRepository.forgotPinFlow
        if (twoStepsVerificationType == TwoStepsVerificationType.ENABLE) {
            view.navigateToTwoStepsVerificationEnabledPage()
        } else if (forgotPinParameters != null) {
            navigateToPinPage(forgotPinParameters.pinFlow)
        } else {
            navigateToMainPage()
        }
    }

    private fun navigateToPinPage(pinFlow: PinFlow) {
        // The cast assumes the view supplies a PinController; any other type throws
        // ClassCastException.
        view.navigateToPinPage { pinController ->
            (pinController as PinController).pinFlow = pinFlow
        }
    }

    override fun canContinue(): Boolean {
        return canContinue
    }

    override fun canResendConfirmationCode(): Boolean {
        return canResendConfirmationCode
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

    /**
     * Reports the same six-digit check that canContinue currently uses.
     */
    override fun isValidConfirmationCode(): Boolean {
        return hasValidConfirmationCode
    }

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onConfirmationCodeChanged(confirmationCode: String) {
        // The flags are cleared before the code is assigned, so the refresh triggered by that
        // assignment already shows the error state as gone.
        isExpiredConfirmationCode = false
        isUnknownConfirmationCode = false
        this.confirmationCode = confirmationCode
    }

    override fun onFinishButtonClicked() {
        confirmSignInOrMFAIfPossible()
    }

    override fun onSendConfirmationCodeAgainButtonClicked() {
        sendConfirmationCodeAgain()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle

        val twoStepsVerificationTypeName = if (bundle.containsKey("twoStepsVerificationType")) {
            // The value was put with putCharSequence, and the cast succeeds when that value is a
            // String.
            bundle.get("twoStepsVerificationType") as String
        } else {
            null
        }
        // A missing or unknown enum name falls back to SIGN_IN instead of throwing.
        twoStepsVerificationType = twoStepsVerificationTypeName?.let {
            try {
                TwoStepsVerificationType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: TwoStepsVerificationType.SIGN_IN

        val restoredEmailAddress = if (bundle.containsKey("emailAddress")) {
            bundle.get("emailAddress") as String
        } else {
            null
        }
        emailAddress = restoredEmailAddress ?: ""

        val restoredPassword = if (bundle.containsKey("password")) {
            bundle.get("password") as String
        } else {
            null
        }
        password = restoredPassword ?: ""

        val restoredPhoneNumber = if (bundle.containsKey("phoneNumber")) {
            bundle.get("phoneNumber") as String
        } else {
            null
        }
        phoneNumber = restoredPhoneNumber ?: ""

        val informationMessageTypeName = if (bundle.containsKey("informationMessageType")) {
            bundle.get("informationMessageType") as String
        } else {
            null
        }
        // An unknown name leaves informationMessageType null rather than failing the restore.
        informationMessageType = informationMessageTypeName?.let {
            try {
                InformationMessageType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        // The pin flow is stored as JSON
        val restoredPinFlow = if (bundle.containsKey("pinFlow")) {
            // getString returns null when the key holds a non-String value, such as a Parcelable
            // written by onViewSave. In that case pinFlow falls back to a new PinFlow().
            bundle.getString("pinFlow", null)?.let { json ->
                try {
                    moshi.adapter(PinFlow::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Malformed JSON is printed and rethrown, so the restore fails instead of
                    // continuing with a default.
                    throw e
                }
            }
        } else {
            null
        }
        pinFlow = restoredPinFlow ?: PinFlow()

        // Leave the page when the data the flow needs was not restored
        if (twoStepsVerificationType == TwoStepsVerificationType.ENABLE && phoneNumber.isBlank()) {
            view.navigateBack()
        }
        if (twoStepsVerificationType == TwoStepsVerificationType.SIGN_IN && (emailAddress.isBlank() || password.isBlank())) {
            view.navigateBack()
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val bundle = state.bundle

        // Enum values are stored by name so that valueOf can rebuild them on restore.
        bundle.putCharSequence("twoStepsVerificationType", twoStepsVerificationType.name)
        bundle.putCharSequence("emailAddress", emailAddress)
        bundle.putCharSequence("password", password)
        bundle.putCharSequence("phoneNumber", phoneNumber)

        val informationMessageTypeName = informationMessageType?.name
        if (informationMessageTypeName == null) {
            // The key is removed so that a value from an earlier save is not restored as a stale
            // message.
            bundle.remove("informationMessageType")
        } else {
            bundle.putCharSequence("informationMessageType", informationMessageTypeName)
        }

        // Widening to Any lets the Parcelable check compile whatever PinFlow's declared type.
        // Otherwise the flow is written as JSON, which is the form onViewRestore reads.
        val pinFlowValue: Any = pinFlow
        if (pinFlowValue is Parcelable) {
            bundle.putParcelable("pinFlow", pinFlowValue)
        } else {
            bundle.putString("pinFlow", moshi.adapter(PinFlow::class.java).toJson(pinFlow))
        }
    }

    /**
     * The view reads the phone number through this data-source getter.
     */
    override fun phoneNumber(): String {
        return phoneNumber
    }

    override fun twoStepsVerificationType(): TwoStepsVerificationType {
        return twoStepsVerificationType
    }
}

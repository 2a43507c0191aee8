/*
 * Declares the contract between the choose-password screen and the code driving it. The screen
 * reads all state through DataSource, reports user input through Delegate, and exposes the email
 * and confirmation code. The driver calls the navigation methods.
 */
package app.quanonex.church.signin.choosepassword

import app.quanonex.church.model.PasswordValidationError
import app.quanonex.church.donkey.DonkeyView

interface ChoosePasswordView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    val email: String?
    val confirmationCode: String?

    fun navigateBack()
    /**
     * The handler receives an untyped object for the caller to prepare before the next screen
     * opens.
     */
    fun navigateToConfirmAccountPage(controllerPreparationHandler: (Any) -> Unit)
    fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit)
    fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit)

    interface DataSource {
        fun canContinue(): Boolean
        fun choosePasswordFlow(): ChoosePasswordFlow
        fun hasEqualPasswords(): Boolean
        fun isExpiredConfirmationCode(): Boolean
        fun isLoading(): Boolean
        fun isUnknownConfirmationCode(): Boolean
        fun isValidConfirmationCode(): Boolean
        fun passwordValidationError(): PasswordValidationError
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onConfirmationCodeChanged(text: String)
        fun onContinueButtonClicked()
        fun onPasswordChanged(text: String)
        fun onRepeatPasswordChanged(text: String)
    }

    /**
     * FORGOT_PASSWORD_WITH_CONFIRMATION_CODE is the only flow in which the screen asks for a
     * confirmation code.
     */
    enum class ChoosePasswordFlow {
        NORMAL,
        FORGOT_PASSWORD,
        FORGOT_PASSWORD_WITH_CONFIRMATION_CODE
    }
}

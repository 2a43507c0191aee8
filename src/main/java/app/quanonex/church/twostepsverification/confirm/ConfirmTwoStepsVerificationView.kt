/*
 * Declares the contract for the two-step verification confirmation screen: the view reads its
 * state through DataSource, reports user actions through Delegate, and offers navigation back, to
 * the PIN page with a result callback, or to the enabled page.
 */
package app.quanonex.church.twostepsverification.confirm

import app.quanonex.church.donkey.DonkeyView

interface ConfirmTwoStepsVerificationView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    fun navigateToPinPage(callback: (Any) -> Unit)
    fun navigateToTwoStepsVerificationEnabledPage()

    interface DataSource {

        fun twoStepsVerificationType(): TwoStepsVerificationType
        fun phoneNumber(): String
        fun isValidConfirmationCode(): Boolean
        fun isExpiredConfirmationCode(): Boolean
        fun isUnknownConfirmationCode(): Boolean
        fun canResendConfirmationCode(): Boolean
        fun isLoading(): Boolean
        fun canContinue(): Boolean
    }

    interface Delegate {
        fun onConfirmationCodeChanged(newConfirmationCode: String)
        fun onSendConfirmationCodeAgainButtonClicked()
        fun onFinishButtonClicked()
        fun onBackButtonClicked()
    }
}

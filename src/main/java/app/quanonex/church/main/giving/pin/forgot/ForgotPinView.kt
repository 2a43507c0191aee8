/*
 * Defines the screen contract: the controller supplies button and loading state through DataSource
 * and receives user actions through Delegate. Each navigation method takes a callback that
 * receives the next page's controller as Any, which the caller casts and configures before that
 * page is shown.
 */
package app.quanonex.church.main.giving.pin.forgot

import app.quanonex.church.donkey.DonkeyView

interface ForgotPinView : DonkeyView {

    // DataSource
    var dataSource: DataSource

    interface DataSource {
        fun canContinue(): Boolean
        fun canSendForgotPasswordEmail(): Boolean
        fun isLoading(): Boolean
    }

    // Delegate
    var delegate: Delegate

    interface Delegate {
        fun onBackButtonClicked()
        fun onContinueButtonClicked()
        fun onForgotPasswordButtonClicked()
        fun onPasswordChanged(password: String)
    }

    // Navigation
    fun navigateBack()
    fun navigateToConfirmTwoStepsVerificationPage(configure: (controller: Any) -> Unit)
    fun navigateToForgotPasswordEmailPage(configure: (controller: Any) -> Unit)
    fun navigateToPinPage(configure: (controller: Any) -> Unit)
}

/*
 * Contract between the forgot-password email screen and its controller: the view exposes its
 * navigation actions, and it calls `Delegate` for user events and reads `DataSource` for the
 * address and the resend state.
 */
package app.quanonex.church.signin.forgotpasswordemail

import app.quanonex.church.donkey.DonkeyView

interface ForgotPasswordEmailView : DonkeyView {
    var delegate: Delegate
    var dataSource: DataSource

    // Actions
    fun navigateBack()
    /**
     * The handler receives the next screen's controller, untyped, so the caller can cast it and
     * configure it.
     */
    fun navigateToChoosePasswordPage(controllerPreparationHandler: (controller: Any) -> Unit)
    fun openMailApp()

    // Delegate methods
    interface Delegate {
        // Events
        fun onBackButtonClicked()
        fun onChooseNewPasswordButtonClicked()
        fun onOpenMyInBoxButtonClicked()
        // The implementer decides whether a resend actually happens.
        fun onSendForgotPasswordEmailAgainButtonClicked()
    }

    // DataSource methods
    interface DataSource {
        // Data
        fun emailAddress(): String?

        // State
        fun canSendForgotPasswordEmailAgain(): Boolean
    }
}

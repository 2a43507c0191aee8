/*
 * Screen contract for account confirmation: the view reads the email and whether resending is
 * allowed from DataSource, forwards clicks to Delegate, and offers navigation and mail-app actions
 * the controller calls.
 */
package app.quanonex.church.signin.confirmaccount

import app.quanonex.church.donkey.DonkeyView

interface ConfirmAccountView: DonkeyView {
    // Data Source
    interface DataSource {
        fun canSendConfirmAccountEmailAgain(): Boolean
        fun emailAddress(): String?
    }

    // Delegate
    interface Delegate {
        fun onBackButtonClicked()
        fun onOpenMyInBoxButtonClicked()
        fun onSendConfirmAccountEmailAgainButtonClicked()
        fun onWrongEmailAddressButtonClicked()
    }

    // Variable
    var dataSource: DataSource
    var delegate: Delegate

    // Navigation
    fun navigateToCreateProfilePage()
    fun navigateToEnterEmailPage()
    /**
     * The callback receives the next page's controller, which ConfirmAccountController casts to
     * EnterPasswordController to pass the email address along.
     */
    fun navigateToEnterPasswordPage(controllerBuilder: (Any) -> Unit)

    // Mail
    fun openMailApp()
}

/*
 * Defines the contract between the account screen and its controller: the screen pulls visibility
 * state through DataSource, pushes taps through Delegate, and exposes navigation plus a suspending
 * sign-out confirmation.
 */
package app.quanonex.church.myaccount

import app.quanonex.church.donkey.DonkeyView

interface MyAccountView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()

    fun navigateToChangePasswordPage(controllerPreparationHandler: (Any) -> Unit)
    fun navigateToTwoStepsVerificationSettingsPage()
    fun navigateToDeleteAccountPage()

    /**
     * Suspends until the user answers; true means sign out.
     */
    suspend fun confirmSignOut(): Boolean

    interface DataSource {
        fun canDeleteAccount(): Boolean
        fun canEnableTwoStepsVerification(): Boolean
        fun isSigningOut(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onChangePasswordButtonClicked()
        fun onTwoStepsVerificationSettingsButtonClicked()
        fun onDeleteAccountButtonClicked()
        fun onSignOutButtonClicked()
    }
}

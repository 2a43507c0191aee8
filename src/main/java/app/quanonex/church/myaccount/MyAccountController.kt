/*
 * Drives the account screen: init makes this controller the view's data source and delegate, taps
 * arrive through the delegate methods, and the data-source answers are read from the signed-in
 * user on every call. A confirmed sign-out raises a flag that shows the blocking indicator and
 * disables back, then signs out on the IO dispatcher and opens the welcome page.
 */
package app.quanonex.church.myaccount

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.myaccount.changepassword.ChangePasswordController
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class MyAccountController(

    private val view: MyAccountView,
    private val signedInUserRepository: SignedInUserRepository,
    private val sessionRepository: SessionRepository

) : DonkeyController(view, sessionRepository), MyAccountView.DataSource, MyAccountView.Delegate, ChangePasswordController.Delegate {

    /**
     * Only ever set to true, once sign-out is confirmed; read by isSigningOut and
     * navigateBackIfPossible.
     */
    private var signingOut = false

    /**
     * Re-read from the repository on each access; checkNotNull throws IllegalStateException when
     * no user is signed in.
     */
    private val signedInUser: SignedInUser get() = checkNotNull(signedInUserRepository.signedInUser)
    private val userCanDeleteAccount get() = signedInUser.canDeleteAccount
    private val userCanSeeMfaSettings get() = signedInUser.canSeeMFASettings

    init {
        view.dataSource = this
        view.delegate = this
    }

    override fun canDeleteAccount() = userCanDeleteAccount
    override fun canEnableTwoStepsVerification() = userCanSeeMfaSettings
    override fun isSigningOut() = signingOut

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onPasswordChanged() {
        view.notifyInformationMessage(InformationMessageType.PASSWORD_SUCCESSFULLY_CHANGED)
    }

    override fun onChangePasswordButtonClicked() {
        navigateToChangePasswordPage()
    }

    override fun onTwoStepsVerificationSettingsButtonClicked() {
        view.navigateToTwoStepsVerificationSettingsPage()
    }

    override fun onDeleteAccountButtonClicked() {
        view.navigateToDeleteAccountPage()
    }

    override fun onSignOutButtonClicked() {
        signOutIfConfirmed()
    }

    private fun signOutAndNavigateToWelcomePage() {
        // Order matters: the session ends first, then pending notifications are cancelled, and
        // only then does the welcome page open.
        launchWithSupervisorScope(Dispatchers.IO) {
            sessionRepository.signOut()
            view.cancelAllNotifications()
            view.navigateToWelcomePage()
        }
    }

    private fun navigateBackIfPossible() {

        // Back is ignored during sign-out so the screen cannot be left while the IO work runs.
        if (signingOut) {
            return
        }

        view.navigateBack()
    }

    private fun navigateToChangePasswordPage() {

        val delegate = this

        // The handler receives the new page's controller; making this its delegate routes its
        // onPasswordChanged back here, which shows the success message.
        view.navigateToChangePasswordPage { controller ->
            (controller as ChangePasswordController).delegate = delegate
        }
    }

    private fun setSigningOut(value: Boolean) {
        signingOut = value
        view.notifyDataChanged()
    }

    private fun signOutIfConfirmed() {
        launchWithSupervisorScope {

            val signOutConfirmed = view.confirmSignOut()

            if (!signOutConfirmed) {
                return@launchWithSupervisorScope
            }

            // Raised before the sign-out coroutine starts, so the indicator shows and back is
            // blocked for the whole sign-out.
            setSigningOut(true)

            signOutAndNavigateToWelcomePage()
        }
    }
}

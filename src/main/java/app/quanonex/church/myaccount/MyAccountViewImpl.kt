/*
 * Android activity for the account screen. onCreate sets up the toolbar, forwards each item's
 * click to the delegate and draws the initial state. updateUI hides the two-step verification and
 * delete-account items and shows the blocking indicator according to the data source. Both
 * dataSource and delegate must be assigned before onCreate runs its updateUI call or handles a
 * click. Navigation calls start other activities with push transitions, and going back finishes
 * with a pop transition.
 */
package app.quanonex.church.myaccount

import android.view.MenuItem
import android.view.View
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.myaccount.changepassword.ChangePasswordViewImpl
import app.quanonex.church.myaccount.deleteaccount.DeleteAccountViewImpl
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsViewImpl
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MyAccountViewImpl : DonkeyBaseActivity(R.layout.view_my_account), MyAccountView {

    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: MyAccountView.DataSource

    override lateinit var delegate: MyAccountView.Delegate

    /**
     * These getters query the data source on each read, so updateUI always reflects the
     * controller's current state.
     */
    private val canDeleteAccount get() = dataSource.canDeleteAccount()
    private val canEnableTwoStepsVerification get() = dataSource.canEnableTwoStepsVerification()
    private val isSigningOut get() = dataSource.isSigningOut()

    /**
     * Turns the callback-based dialog into a suspend call. The positive button resumes with true,
     * and the negative (cancel) button resumes with false.
     */
    private suspend fun showConfirmSignOutDialog(): Boolean = suspendCoroutine { cont ->

        Dialogs.confirmation(
            context = this,
            message = getString(R.string.message_sign_out),
            positiveText = getString(R.string.sign_out),
            negativeText = getString(R.string.cancel),
            onNegative = { cont.resume(false) },
            onPositive = { cont.resume(true) }
        ).show()
    }

    override suspend fun confirmSignOut(): Boolean {
        return showConfirmSignOutDialog()
    }

    override fun navigateBack() {
        finish(transition = PopActivityTransition)
    }

    override fun navigateToChangePasswordPage(controllerPreparationHandler: (Any) -> Unit) {
        // The caller's handler is passed through unchanged along with the push transition.
        startActivity(ChangePasswordViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToTwoStepsVerificationSettingsPage() {
        startActivity(TwoStepsVerificationSettingsViewImpl::class, transition = PushActivityTransition)
    }

    override fun navigateToDeleteAccountPage() {
        startActivity(DeleteAccountViewImpl::class, transition = PushActivityTransition)
    }

    /**
     * super is not called, so the system back action does nothing by itself; the delegate decides,
     * and may ignore it during sign-out.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {

        super.onCreate()
        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.my_account))

        findViewById<SingleLineItem>(R.id.changePasswordItem).setOnClickListener {
            delegate.onChangePasswordButtonClicked()
        }

        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsItem).setOnClickListener {
            delegate.onTwoStepsVerificationSettingsButtonClicked()
        }

        findViewById<SingleLineItem>(R.id.deleteAccountItem).setOnClickListener {
            delegate.onDeleteAccountButtonClicked()
        }

        findViewById<SingleLineItem>(R.id.signOutItem).setOnClickListener {
            delegate.onSignOutButtonClicked()
        }

        // The first draw is unanimated so the items start in their final visibility.
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up arrow gets the same handling as system back; super still runs
        // afterwards.
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animate: Boolean) {

        // Animated calls start a delayed transition first so the following visibility changes
        // animate together.
        if (animate) {
            beginDelayedTransition(ParallelAutoTransition())
        }

        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsItem).apply {
            // GONE rather than INVISIBLE, so hidden items take no space in the layout.
            visibility = if (canEnableTwoStepsVerification) View.VISIBLE else View.GONE
        }

        findViewById<SingleLineItem>(R.id.deleteAccountItem).apply {
            visibility = if (canDeleteAccount) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.myAccountBlockingActivityIndicator).apply {
            // Visible only while the controller reports a sign-out in progress.
            visibility = if (isSigningOut) View.VISIBLE else View.GONE
        }
    }
}

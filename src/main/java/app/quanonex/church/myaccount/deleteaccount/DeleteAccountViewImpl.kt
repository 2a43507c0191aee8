/*
 * An Android activity that draws the delete-account screen from the data source and forwards back,
 * toolbar-home and item taps to the delegate. A dialog's button callbacks are turned into a
 * suspending answer. updateUI disables the item and shows a blocking indicator while loading.
 */
package app.quanonex.church.myaccount.deleteaccount

import android.view.MenuItem
import android.widget.FrameLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeleteAccountViewImpl : DonkeyBaseActivity(R.layout.view_delete_account), DeleteAccountView {

    /**
     * DataSource
     */

    private val isLoading get() = dataSource.isLoading

    /**
     * Properties
     */

    override lateinit var dataSource: DeleteAccountView.DataSource

    override lateinit var delegate: DeleteAccountView.Delegate

    /**
     * Methods
     */

    private suspend fun showConfirmDeleteAccountDialog() = suspendCoroutine<Boolean> { continuation ->
        onUiThread {
            // The positive button is Cancel and resumes false, while the negative Delete account
            // button resumes true, which the controller treats as confirmation. The dialog is
            // posted to the UI thread because the controller calls this from an IO coroutine.
            Dialogs.confirmation(
                context = this,
                title = getString(R.string.are_you_sure),
                message = getString(R.string.message_delete_account),
                positiveText = getString(R.string.cancel),
                onPositive = { continuation.resume(false) },
                negativeText = getString(R.string.delete_account),
                onNegative = { continuation.resume(true) }
            ).show()
        }
    }

    override suspend fun confirmDeleteAccount(): Boolean = showConfirmDeleteAccountDialog()

    override fun navigateBack() = finish(PopActivityTransition)

    /**
     * Lifecycle
     */

    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.delete_account))
        findViewById<SingleLineItem>(R.id.deleteAccountItem).setOnClickListener {
            delegate.onDeleteAccountButtonClicked()
        }

        // updateUI reads the lateinit dataSource, so the controller must already be attached when
        // onCreate runs.
        updateUI(animate = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toolbar home goes through the delegate, like the back key, so the controller can refuse
        // it while loading.
        if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Update
     */

    override fun updateUI(animate: Boolean) {
        // onCreate passes false, so the initial state appears without a transition.
        if (animate) beginDelayedTransition(ParallelAutoTransition())

        // Delete account item

        findViewById<SingleLineItem>(R.id.deleteAccountItem).isEnabled = !isLoading

        // Loading indicator

        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isVisible = isLoading
    }
}

/*
 * Confirms that a PIN was set or changed, using one button that passes control to the delegate.
 * The title and button label are chosen once in onCreate from the data source, and updateUI does
 * nothing. navigateTo turns a Page into an activity class, a transition and intent flags, then
 * starts that activity.
 */
package app.quanonex.church.main.giving.pin.confirmation

import android.content.Intent
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.fundraiser.name.FundraiserNameViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityViewImpl
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl
import app.quanonex.church.model.Page
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl

import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class PinConfirmationViewImpl: DonkeyBaseActivity(R.layout.view_pin_confirmation), PinConfirmationView {

    // region properties
    override lateinit var dataSource: PinConfirmationView.DataSource

    override lateinit var delegate: PinConfirmationView.Delegate
    // endregion

    // region private properties
    private val closeAfterConfirmation get() = dataSource.closeAfterConfirmation()

    private val isPinChanged get() = dataSource.isPinChanged
    // endregion

    // region click handlers
    @Suppress("UNUSED_PARAMETER")
    private fun onContinueClicked(view: View) {
        delegate.onContinueButtonClicked()
    }
    // endregion

    // region common
    override fun navigateTo(page: Page, useModalPopTransition: Boolean) {
        // The when must cover every Page, so a new Page value needs a target class here.
        val cls = when (page) {
            Page.MAIN -> MainViewImpl::class

            Page.PAYMENT -> PaymentSettingsViewImpl::class

            Page.CREATE_OR_EDIT_CHARITY -> CreateOrEditCharityViewImpl::class

            Page.FUNDRAISER_NAME -> FundraiserNameViewImpl::class

            Page.MONEY_TRANSFER -> MoneyTransferViewImpl::class
        }

        val transition = if (useModalPopTransition) ModalPopActivityTransition else PopActivityTransition
        // MAIN clears the whole task and becomes its root. Other pages use CLEAR_TOP with
        // SINGLE_TOP: if the target is already in the back stack, the activities above it are
        // removed and the existing instance is reused.
        val flags = when (page) {
            Page.MAIN -> Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            else -> Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        this.startActivity(
            cls,
            flags,
            transition
        )
    }

    /**
     * The controller's handler returns Unit, so back presses on this screen have no effect.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Title
        this.findViewById<MaterialTextView>(R.id.pinConfirmationTitleTextView).text = getString(
            if (isPinChanged) {
                R.string.pin_changed
            } else {
                R.string.pin_set
            }
        )

        // Confirmation button
        this.findViewById<MaterialButton>(R.id.pinConfirmationConfirmationButton).apply {
            // The label is either "close" or "proceed", but both tap the same handler; the real
            // destination comes from navigateTo.
            text = getString(if (closeAfterConfirmation) R.string.close else R.string.proceed)
            setOnClickListener(::onContinueClicked)
        }
    }
    // endregion

    // region update UI
    override fun updateUI(animated: Boolean) = Unit
    // endregion

}

package app.quanonex.church.settings.payment

import android.view.MenuItem
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankViewImpl
import app.quanonex.church.main.giving.pin.PinViewImpl

/**
 * Android activity that renders the payment settings screen. onCreate sets up the toolbar and the
 * click listeners on the two rows, which forward taps to the delegate, and then draws the rows
 * once without animation. updateUI fills the bank and PIN rows from the data source. The
 * navigation methods start the bank or PIN activity with a push transition and pass the
 * preparation callback through unchanged.
 */
class PaymentSettingsViewImpl : DonkeyBaseActivity(R.layout.view_payment_settings), PaymentSettingsView {

    // MVC
    override lateinit var dataSource: PaymentSettingsView.DataSource
    /**
     * Both are lateinit and must be assigned before onCreate runs updateUI or a row is tapped;
     * reading either one earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var delegate: PaymentSettingsView.Delegate

    // Computed properties
    private val hasPin get() = dataSource.hasPin()

    /**
     * Computed on each read, so every updateUI shows the current data.
     */
    private val selectedBank get() = dataSource.selectedBank()


    // MARK: - Navigation
    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun navigateToSelectBankPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(SelectBankViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(PinViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    // MARK: - Buttons
    override fun onBackPressed() {
        // Does not call super, so leaving the screen is left to the delegate, which calls
        // navigateBack here.
        delegate.onBackButtonClicked()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }
        // The home item is forwarded to the delegate and then still passed on to super.
        return super.onOptionsItemSelected(item)
    }

    // MARK: - Updating
    override fun updateUI(animated: Boolean) {
        if (animated) {
            // onCreate passes false, so the first draw appears without a transition.
            beginDelayedTransition(ParallelAutoTransition())
        }

        // Update select bank item
        findViewById<SingleLineItem>(R.id.selectYourBankItem).apply {
            // With no bank selected, the accessory text is set to null.
            accessoryText = selectedBank?.name
        }

        // Update change pin item
        findViewById<SingleLineItem>(R.id.createOrChangePinItem).apply {
            // The title depends on whether a PIN exists: pin_change if one does, otherwise
            // pin_choose.
            title = if (hasPin) {
                getString(R.string.pin_change)
            } else {
                getString(R.string.pin_choose)
            }
        }
    }

    // MARK: - Lifecycle
    override fun onCreate() {
        super.onCreate()

        // Initialise toolbar
        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.payment_settings))

        // Initialise select bank item
        findViewById<SingleLineItem>(R.id.selectYourBankItem).setOnClickListener {
            delegate.onSelectBankButtonClicked()
        }

        // Initialise change pin button
        findViewById<SingleLineItem>(R.id.createOrChangePinItem).setOnClickListener {
            delegate.onCreateOrChangePinButtonClicked()
        }

        // Update UI
        updateUI(false)
    }
}

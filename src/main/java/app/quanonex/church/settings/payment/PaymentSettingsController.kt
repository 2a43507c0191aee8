/*
 * Drives the payment settings screen by registering itself as its view's data source and delegate
 * and turning button taps into navigation to the bank-selection or PIN page. Each pushed
 * controller is configured through the view's preparation callback, which also makes this
 * controller its delegate so results come back here. PIN presence, access and the selected bank
 * are read live from GivingRepository on each query. On the first resume with access, the PIN page
 * opens once in CHANGE_PIN mode, and every resume refreshes the view.
 */
package app.quanonex.church.settings.payment

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankController
import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Page
import app.quanonex.church.model.PinConfirmationMode
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.PinMode
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

class PaymentSettingsController(private val view: PaymentSettingsView,
    private val givingRepository: GivingRepository, sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), PaymentSettingsView.DataSource, PaymentSettingsView.Delegate,
    PinController.Delegate, SelectBankController.Delegate {

    // Simple properties
    private val hasAccess: Boolean get() = givingRepository.hasAccess
    /**
     * Set once and never cleared, so the automatic CHANGE_PIN page opens at most once for each
     * controller instance.
     */
    private var hasOpenedPinPageOnResume = false
    /**
     * The getters query the repository on every access, so the view always receives the current
     * values.
     */
    private val hasPin: Boolean get() = givingRepository.hasPin
    private val selectedBank: Bank? get() = givingRepository.selectedBank

    // MVC
    init {
        // Wiring happens in init so the view's lateinit dataSource and delegate are assigned as
        // soon as the controller exists.
        view.dataSource = this
        view.delegate = this
    }

    // MARK: - Navigation
    private fun navigateToSelectBankPage() {
        view.navigateToSelectBankPage { preparedController ->
            preparedController as SelectBankController
            // Makes the bank page report its selection back to onBankSelected here.
            preparedController.delegate = this
        }
    }

    private fun navigateToPinPage(pinMode: PinMode) {
        view.navigateToPinPage { preparedController ->
            preparedController as PinController
            // Makes the PIN page call onAuthorized here once the user has authorized.
            preparedController.delegate = this
            preparedController.pinFlow = PinFlow(
                page = Page.PAYMENT,
                pinMode = pinMode,
                pinDescriptionType = PinDescriptionType.CREATE_SETTINGS,
                pinConfirmationMode = PinConfirmationMode.CLOSE,
                false,
                true
            )
        }
    }

    // MARK: - Actions
    private fun createOrChangePinButtonClicked() {
        // With an existing PIN, the user must first authorize, and onAuthorized then reopens the
        // page in CHANGE_PIN mode; without a PIN, the page opens directly in CREATE_PIN mode.
        navigateToPinPage(if (hasPin) PinMode.AUTHORIZE else PinMode.CREATE_PIN)
    }

    // MARK: - Lifecycle
    override fun onViewResume() {
        super.onViewResume()
        // The first resume with access granted opens the PIN page in CHANGE_PIN mode.
        if (hasAccess && !hasOpenedPinPageOnResume) {
            // The flag is set before navigating, so a later resume, such as the one after
            // returning from the PIN page, does not open the page again.
            hasOpenedPinPageOnResume = true
            navigateToPinPage(PinMode.CHANGE_PIN)
        }

        // Refreshes the view on every resume, so the PIN row title reflects a PIN created or
        // changed on the PIN page.
        view.notifyDataChanged()
    }

    // MARK: - PinController.Delegate
    override fun onAuthorized() {
        // Second step of the AUTHORIZE then CHANGE_PIN sequence started from the PIN button.
        navigateToPinPage(PinMode.CHANGE_PIN)
    }

    // MARK: - PaymentSettingsView.Delegate
    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onCreateOrChangePinButtonClicked() {
        createOrChangePinButtonClicked()
    }

    override fun onSelectBankButtonClicked() {
        navigateToSelectBankPage()
    }

    // MARK: - SelectBankController.Delegate
    override fun onBankSelected(bank: Bank) {
        // Asks the view to refresh, and the view reads the bank back from the repository through
        // selectedBank().
        view.notifyDataChanged()
    }

    // MARK: - PaymentSettingsView.DataSource
    override fun hasPin(): Boolean = hasPin

    override fun selectedBank(): Bank? = selectedBank
}

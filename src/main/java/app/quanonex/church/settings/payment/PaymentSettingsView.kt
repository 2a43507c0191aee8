/*
 * Contract between the payment settings screen and its controller: navigation calls take a
 * callback that receives the next page's controller as Any, while DataSource and Delegate carry
 * data reads and button taps back.
 */
package app.quanonex.church.settings.payment

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Bank

interface PaymentSettingsView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    // MARK: - Navigation
    fun navigateBack()

    fun navigateToSelectBankPage(controllerPreparationHandler: (Any) -> Unit)

    fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit)

    interface DataSource {

        fun hasPin(): Boolean

        fun selectedBank(): Bank?
    }

    interface Delegate {

        fun onBackButtonClicked()

        fun onSelectBankButtonClicked()

        fun onCreateOrChangePinButtonClicked()
    }
}

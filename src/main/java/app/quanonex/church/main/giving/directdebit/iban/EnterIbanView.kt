/*
 * Contract between the IBAN entry screen and its controller: the screen pulls banks, the
 * fundraiser, the current IBAN and whether continuing is allowed from DataSource, and reports back
 * taps, continue taps and text edits through Delegate.
 */
package app.quanonex.church.main.giving.directdebit.iban

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Fundraiser

interface EnterIbanView : DonkeyView {

    interface DataSource {
        fun banks(): List<Bank>
        fun canContinue(): Boolean
        fun fundraiser(): Fundraiser?
        fun iban(): String
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onContinueButtonClicked()
        fun onIbanChanged(value: String)
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    fun navigateToMoneyTransferPage(controllerPreparationHandler: (controller: Any) -> Unit)

}

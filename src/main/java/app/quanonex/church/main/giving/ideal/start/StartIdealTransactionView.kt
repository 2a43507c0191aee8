/*
 * Defines the contract between the payment screen and its controller: the view pulls its state
 * from dataSource and reports user actions to delegate. The navigation methods pass the new page's
 * controller as Any to a configuration lambda, which casts it and sets it up.
 */
package app.quanonex.church.main.giving.ideal.start

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Fundraiser
import java.text.DecimalFormat

interface StartIdealTransactionView : DonkeyView {

    var dataSource: DataSource

    var delegate: Delegate

    //region Navigate Actions

    fun navigateBack()

    fun navigateToGivingInformationPage(controllerConfiguration: (Any) -> Unit)

    fun navigateToSelectBankPage(controllerConfiguration: (Any) -> Unit)

    //endregion

    interface DataSource {

        fun selectedBank(): Bank?

        fun transactionCosts(): Float

        fun amountAsString(): String

        fun canContinue(): Boolean

        fun decimalFormat(): DecimalFormat

        fun decimalSeparator(): Char

        fun fundraiser(): Fundraiser?

        fun isLoading(): Boolean

        // Returns the text the amount field should show, which may differ from the input given.
        fun validateAmountInput(amountInput: String): String

    }

    interface Delegate {

        fun onAmountChanged(amount: Float)

        fun onBackButtonClicked()

        fun onContinueButtonClicked()

        fun onInformationButtonClicked()

        fun onSelectBankButtonClicked()

    }
}

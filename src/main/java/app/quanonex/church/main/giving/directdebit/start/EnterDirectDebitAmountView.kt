/*
 * Defines the contract between the direct debit amount screen and its controller. The view reads
 * its state through DataSource, forwards user actions through Delegate, and offers navigation
 * calls that hand the next page's controller to a configure callback.
 */
package app.quanonex.church.main.giving.directdebit.start

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Fundraiser
import java.text.DecimalFormat

interface EnterDirectDebitAmountView : DonkeyView {
    fun navigateBack()

    /**
     * The configure callback receives the next page's controller untyped, and callers cast it
     * before setting its inputs.
     */
    fun navigateToEnterIbanPage(configure: (controller: Any) -> Unit)

    fun navigateToGivingInformationPage(configure: (controller: Any) -> Unit)

    var dataSource: DataSource

    interface DataSource {
        fun amountAsString(): String

        fun canContinue(): Boolean

        fun decimalFormat(): DecimalFormat

        fun decimalSeparator(): Char

        fun fundraiser(): Fundraiser?

        fun numberOfTerms(): Int

        fun totalAmountAsString(): String

        fun validateAmountInput(amountInput: String): String
    }

    var delegate: Delegate

    interface Delegate {
        fun onAmountChanged(amount: Float)

        fun onBackButtonClicked()

        fun onContinueButtonClicked()

        fun onInfoButtonClicked()
    }
}

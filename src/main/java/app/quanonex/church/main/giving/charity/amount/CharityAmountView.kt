/*
 * Defines the contract between the charity amount screen and its controller: the screen reads what
 * it shows through DataSource and reports user actions through Delegate.
 */
package app.quanonex.church.main.giving.charity.amount

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Charity
import java.text.DecimalFormat

interface CharityAmountView : DonkeyView {

    // DataSource
    interface DataSource {
        fun amountAsString(): String
        fun canConfirm(): Boolean
        fun charity(): Charity
        fun decimalFormat(): DecimalFormat
        fun decimalSeparator(): Char
        /**
         * Returns the text the field should show after an edit, which may differ from the text
         * typed.
         */
        fun validateAmountInput(amountInput: String): String
    }

    var dataSource: DataSource

    // Delegate
    interface Delegate {
        fun onAmountChanged(amount: Float)
        fun onBackButtonClicked()
        fun onConfirmButtonClicked()
        fun onInformationButtonClicked()
    }

    var delegate: Delegate

    // Navigation
    fun navigateBack()
    fun navigateToCharityDetailPage(controllerPreparationHandler: (Any) -> Unit)
}

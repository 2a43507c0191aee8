/*
 * Declares the bank picker's contract. The view pulls every value it shows from DataSource and
 * reports taps through Delegate. BankSelectedFlow chooses whether a selection closes the screen or
 * waits for Continue.
 */
package app.quanonex.church.main.giving.ideal.selectbank

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Bank

interface SelectBankView : DonkeyView {
    interface DataSource {
        fun isModal(): Boolean
        fun isContinueWithTransactionFlow(): Boolean
        fun banks(): List<Bank>
        fun canContinue(): Boolean
        fun selectedBank(): Bank?
        fun isLoading(): Boolean
        fun isStartingTransaction(): Boolean
    }

    interface Delegate {
        fun onBankSelected(bank: Bank)
        fun onContinueButtonClicked()
        fun onBackButtonClicked()
    }

    enum class BankSelectedFlow {
        GO_BACK,
        CONTINUE_WITH_TRANSACTION,
    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack()
}

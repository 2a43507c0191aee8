/*
 * Defines the contract of a money transfer screen that builds on AuthorizeWithPinView. The screen
 * exposes three optional values and gets its state from a DataSource: the amount, the fundraiser,
 * charity donations, loading, error and success. It reports its back and next-step button taps to
 * a Delegate.
 */
package app.quanonex.church.main.giving.moneytransfer

import app.quanonex.church.authorizewithpin.AuthorizeWithPinView
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.Fundraiser

interface MoneyTransferView : AuthorizeWithPinView {
    val fundraiserId: String?
    val transactionId: Int?
    val amountFromBank: Float?

    var dataSource: DataSource
    var delegate: Delegate

    /**
     * The type returned by DataSource.nextStep().
     */
    enum class MoneyTransferNextStep {
        CLOSE,
        TRY_AGAIN,
        PROTECT_BALANCE
    }

    /**
     * The type returned by DataSource.moneyTransferFlow().
     */
    enum class MoneyTransferFlow {
        UNKNOWN,
        UPDATE_BALANCE,
        UPDATE_BALANCE_AND_DONATE_TO_CHARITIES,
        DONATE_TO_FUNDRAISER_WITH_IDEAL,
        DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT,
        DONATE_TO_CHARITIES,
    }

    interface DataSource {
        fun fundraiser(): Fundraiser?
        fun amount(): Float
        /**
         * Nullable, unlike amount(), so a source can return no new balance.
         */
        fun newBalance(): Float?
        fun charityDonations(): List<CharityDonation>
        fun nextStep(): MoneyTransferNextStep
        fun moneyTransferFlow(): MoneyTransferFlow
        /**
         * Null when there is no error to report.
         */
        fun error(): Throwable?
        fun isLoading(): Boolean
        fun isTransactionSucceeded(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onNextStepButtonClicked()
    }
}

/*
 * Contract between the giving information screen and its controller. The view pulls everything it
 * shows from a DataSource, reports back presses to a Delegate, and can be told to close itself.
 */
package app.quanonex.church.main.giving.information

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.Fundraiser

interface GivingInformationView: DonkeyView {

    /**
     * Represents the type of giving information that needs to be shown
     */
    enum class GivingInformationType {
        /**
         * Selects which set of explanation rows the view builds. A null type yields no rows.
         */
        UPDATE_BALANCE, DONATE_TO_FUNDRAISER_WITH_IDEAL, DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT
    }

    interface Delegate {
        fun onBackButtonClicked()
    }

    /**
     * Queried by the view each time it reads these values, not cached.
     */
    interface DataSource {
        fun givingInformationType(): GivingInformationType?
        fun fundraiser(): Fundraiser?
        fun denomination(): Denomination
        fun transactionCosts(): Float
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()

}

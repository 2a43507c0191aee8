/*
 * Declares what the name page and its controller need from each other. DataSource answers whether
 * Continue is allowed, Delegate receives back, continue and text-change events, and the controller
 * triggers navigation to the create-or-edit page.
 */
package app.quanonex.church.fundraiser.name

import app.quanonex.church.authorizewithpin.AuthorizeWithPinView
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters

interface FundraiserNameView: AuthorizeWithPinView {

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateToCreateOrEditFundraiserPage(parameters: CreateOrEditFundraiserParameters)

    interface DataSource {

        fun canContinue(): Boolean

    }

    interface Delegate {

        fun onBackButtonClicked()
        fun onContinueButtonClicked()
        fun onNameChanged(name: String)

    }
}

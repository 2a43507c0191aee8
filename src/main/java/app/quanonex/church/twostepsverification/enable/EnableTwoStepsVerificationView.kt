/*
 * Contract between the two-step verification screen and its controller: the view pulls its state
 * through DataSource and reports user actions through Delegate.
 */
package app.quanonex.church.twostepsverification.enable

import app.quanonex.church.donkey.DonkeyView

interface EnableTwoStepsVerificationView : DonkeyView {

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()

    /**
     * The handler receives the next page's controller, so the caller can set it up before it is
     * used.
     */
    fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit)

    interface DataSource {

        fun canContinue(): Boolean

        fun countryCode(): String

        fun isEditing(): Boolean

        fun isLoading(): Boolean
    }

    interface Delegate {

        fun onBackButtonClicked()

        fun onContinueButtonClicked()

        fun onCountryCodeChanged(countryCode: String)

        fun onPhoneNumberChanged(phoneNumber: String)
    }
}

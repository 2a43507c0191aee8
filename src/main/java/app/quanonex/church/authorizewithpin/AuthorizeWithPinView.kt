package app.quanonex.church.authorizewithpin

import app.quanonex.church.donkey.DonkeyView

/**
 * The view side of a screen that may only be used once the giving PIN was entered (or, with no
 * PIN yet, set): MoneyTransfer, FundraiserName and CreateOrEditCharity extend it.
 */
interface AuthorizeWithPinView : DonkeyView {

    fun navigateBack(animated: Boolean)

    /**
     * Opens the PIN page; configure receives its controller (a PinController) typed as Any.
     */
    fun navigateToPinPage(configure: (controller: Any) -> Unit)
}

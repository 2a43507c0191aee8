package app.quanonex.church.authorizewithpin

import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.pin.PinViewImpl

/**
 * The base activity of the screens behind the giving PIN (MoneyTransfer, FundraiserName,
 * CreateOrEditCharity). The gate itself is AuthorizeWithPinController's: it asks this view to open
 * the PIN page and to leave when the PIN page is canceled or fails.
 */
abstract class AuthorizeWithPinViewImpl(contentLayoutId: Int) :
    DonkeyBaseActivity(contentLayoutId), AuthorizeWithPinView {

    override fun navigateBack(animated: Boolean) {
        finish(if (animated) PopActivityTransition else null)
    }

    override fun navigateToPinPage(configure: (controller: Any) -> Unit) {
        startActivity(PinViewImpl::class, configure, PushActivityTransition)
    }
}

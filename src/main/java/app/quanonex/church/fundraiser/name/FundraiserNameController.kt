/*
 * Holds the fundraiser name typed on the name page and decides when the user may move on to the
 * create-or-edit page. At construction it registers itself as both data source and delegate of its
 * view. Each name change from the view updates the stored name and asks the view to refresh, and
 * the view then asks canContinue to enable its Continue item. Continue navigates only when the
 * name is not blank, and it passes the name inside CreateOrEditFundraiserParameters. The
 * overridden mustAuthorize, page and pinDescriptionType values configure the PIN-authorizing base
 * controller.
 */
package app.quanonex.church.fundraiser.name

import app.quanonex.church.authorizewithpin.AuthorizeWithPinController
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters
import app.quanonex.church.model.Page
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

class FundraiserNameController(

    private val view: FundraiserNameView,
    givingRepository: GivingRepository,
    sessionRepository: SessionRepository,

) : AuthorizeWithPinController(
    view = view,
    givingRepository = givingRepository,
    sessionRepository = sessionRepository,
), FundraiserNameView.DataSource, FundraiserNameView.Delegate {

    // State
    override var mustAuthorize = true
    override var page = Page.FUNDRAISER_NAME
    override val pinDescriptionType = PinDescriptionType.CREATE_CHARITY_OR_FUNDRAISER
    /**
     * Starts empty, so Continue is disabled until text is entered.
     */
    private var name = ""

    // Getters
    private val canContinue: Boolean get() = name.isNotNullOrBlank()

    /**
     * The view reads these lateinit fields when it draws and on each user action, so they must be
     * set before either happens.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    // Can Continue & Continue
    override fun canContinue(): Boolean = this.canContinue

    private fun continueIfPossible() {
        // The keyboard action reaches here even while the menu item is disabled, so a name such as
        // "   " stops at this check.
        if (!canContinue) return
        navigateToCreateFundraiserPage()
    }

    private fun navigateToCreateFundraiserPage() {
        view.navigateToCreateOrEditFundraiserPage(
            parameters = CreateOrEditFundraiserParameters(
                name = name
            )
        )
    }

    // Setters
    private fun setName(value: String) {
        name = value
        // The refresh lets the view ask canContinue again and update its Continue item.
        view.notifyDataChanged()
    }

    // FundraiserNameView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack(true)
    }

    override fun onContinueButtonClicked() {
        continueIfPossible()
    }

    override fun onNameChanged(name: String) {
        setName(name)
    }
}

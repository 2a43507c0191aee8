/*
 * Controller for the giving information screen. It stores a fundraiser and an information type set
 * from outside, and serves them to the view through the DataSource interface, together with the
 * church's denomination and the repository's transaction costs. It registers itself as the view's
 * data source and delegate when it is constructed. A type must be set before the view is created,
 * or the screen closes at once. Back clicks from the view come back here and are turned into
 * `view.navigateBack()`.
 */
package app.quanonex.church.main.giving.information

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Church
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

class GivingInformationController(
    private val view: GivingInformationView,
    private val givingRepository: GivingRepository,
    private val church: Church,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), GivingInformationView.DataSource, GivingInformationView.Delegate {

    // Properties
    private var fundraiser: Fundraiser? = null
    /**
     * Stays null until `setGivingInformationType` is called, and `onViewCreate` closes the screen
     * in that case.
     */
    private var givingInformationType: GivingInformationView.GivingInformationType? = null

    // DonkeyController Implementation

    override fun onViewCreate() {
        super.onViewCreate()
        // Without a type the view has no rows to build, so the screen is closed instead of showing
        // an empty list.
        if (givingInformationType == null) view.navigateBack()
    }

    // DataSource Implementation

    override fun givingInformationType(): GivingInformationView.GivingInformationType? = givingInformationType

    override fun fundraiser(): Fundraiser? = fundraiser

    override fun denomination(): Denomination = church.denomination

    /**
     * Read from the repository on every call, so the view always gets the repository's current
     * value.
     */
    override fun transactionCosts(): Float = givingRepository.transactionCosts

    // Delegate Implementation

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    // Initialiser

    init {
        // These run after the constructor properties are stored, so the view can call back into
        // this controller from this point on.
        view.dataSource = this
        view.delegate = this
    }

    // Getter & Setter

    fun getFundraiser(): Fundraiser? = fundraiser

    /**
     * Only stores the value. The view reads it lazily through `fundraiser()` while building its
     * rows, so it must be set before that happens.
     */
    fun setFundraiser(fundraiser: Fundraiser?) {
        this.fundraiser = fundraiser
    }

    fun getGivingInformationType(): GivingInformationView.GivingInformationType? = givingInformationType

    fun setGivingInformationType(givingInformationType: GivingInformationView.GivingInformationType?) {
        this.givingInformationType = givingInformationType
    }

}

/*
 * An Android activity that shows one charity's description and a toolbar menu. It reads everything
 * through the data source and passes back, home, edit and stop actions to the delegate. Both
 * properties are lateinit and must be assigned before onCreate or any menu callback runs. Modal
 * presentation changes the toolbar icon and the closing transition, and updateUI rewrites the
 * description, animated when asked.
 */
package app.quanonex.church.main.giving.charity.detail

import android.view.Menu
import android.view.MenuItem
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityViewImpl
import app.quanonex.church.model.Charity

class CharityDetailViewImpl : DonkeyBaseActivity(R.layout.view_charity_detail), CharityDetailView {

    // MARK: - Properties

    override lateinit var dataSource: CharityDetailView.DataSource
    override lateinit var delegate: CharityDetailView.Delegate

    // MARK: - Computed Variables

    private val canEditCharity: Boolean
        get() = dataSource.canEditCharity()

    private val charity: Charity?
        get() = dataSource.charity()

    private val description: String?
        get() = charity?.description

    private val hasDescription: Boolean
        get() = description.isNotNullOrBlank()

    private val isModal: Boolean
        get() = dataSource.isModal()

    // MARK: - Coroutines

    override suspend fun confirmStopCharity(): Boolean {
        // With no charity, no dialog is shown and false is returned, so the stop is treated as
        // declined.
        val charity = charity ?: return false
        return Dialogs.showConfirmStopCharityDialog(this, charity)
    }

    // MARK: - Methods

    override fun navigateBack() {
        // Uses the pop transition that matches how the page was pushed, modal or not.
        val transition = if (isModal) ModalPopActivityTransition else PopActivityTransition
        finish(transition)
    }

    override fun navigateToCreateOrEditCharityPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(
            CreateOrEditCharityViewImpl::class,
            controllerPreparationHandler,
            ModalPushActivityTransition
        )
    }

    // MARK: - Overrides

    override fun onBackPressed() {
        // The system back action goes to the delegate instead of finishing directly, so the
        // controller decides how to leave.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Ensure that a charity is present.
        val charity = charity ?: return

        // Initialise the toolbar.
        val icon = if (isModal) R.drawable.ic_close else R.drawable.ic_arrow_back
        initialiseToolbar(icon, charity.getName(resources))

        // Enable links in the description.
        findViewById<BetterTextView>(R.id.charityDescriptionTextView).isLinkifyEnabled = true

        // Populate the UI and don't animate.
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu holding the edit and stop items is inflated only when editing is allowed;
        // canStopCharity is not read in this file.
        return if (canEditCharity) {
            menuInflater.inflate(R.menu.menu_charity_detail, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.editCharityMenuItem -> delegate.onEditCharityButtonClicked()
            R.id.stopCharityMenuItem -> delegate.onStopCharityButtonClicked()
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {

        // If the UI should animate smoothly.
        if (animated) {
            // Started before the text changes so that the transition captures both the old and the
            // new state.
            beginDelayedTransition(ParallelAutoTransition())
        }

        // Update the description text.
        findViewById<BetterTextView>(R.id.charityDescriptionTextView).text = if (hasDescription) description else getString(R.string.donation_no_description_text)

    }

}

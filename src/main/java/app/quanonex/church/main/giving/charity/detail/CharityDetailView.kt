package app.quanonex.church.main.giving.charity.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Charity

// MARK: - Interfaces

interface CharityDetailView : DonkeyView {

    // MARK: - Variables

    var dataSource: DataSource

    /**
     * Receives user actions. The controller decides what navigation follows.
     */
    var delegate: Delegate

    // MARK: - Methods

    suspend fun confirmStopCharity(): Boolean

    /**
     * Navigate back to the previous page.
     */
    fun navigateBack()

    /**
     * Navigate to the page where the charity can be created or updated.
     */
    fun navigateToCreateOrEditCharityPage(controllerPreparationHandler: (Any) -> Unit)

    // MARK: - Interfaces

    interface DataSource {
        // When false, the view shows no options menu.
        fun canEditCharity(): Boolean
        fun canStopCharity(): Boolean
        // May be null. Implementations skip setup or treat actions as declined.
        fun charity(): Charity?
        fun isModal(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onEditCharityButtonClicked()
        fun onStopCharityButtonClicked()
    }

}

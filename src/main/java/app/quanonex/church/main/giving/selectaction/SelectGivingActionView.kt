/*
 * Contract between the giving-action picker screen and its logic: the view reports user actions
 * through Delegate, pulls rows, loading and finish state from DataSource, and offers two
 * navigation calls.
 */
package app.quanonex.church.main.giving.selectaction

import app.quanonex.church.donkey.DonkeyView

import com.bumptech.glide.load.model.GlideUrl

// ---------------------------------------- Contracts ----------------------------------------

interface SelectGivingActionView : DonkeyView {

    // Abstraction layers

    var delegate: Delegate
    var dataSource: DataSource

    // Navigation

    fun navigateToFundraiserNamePage()
    /**
     * The action defaults to null, so the screen can be left without handing back a selection.
     */
    fun navigateBack(action: GivingAction? = null)

    // Interfaces

    interface Delegate {
        fun onBackButtonClicked()
        fun onFinishButtonClicked()
        fun onFundraiserCreated(fundraiserId: String)
        fun onGivingActionSelected(action: GivingAction)
    }

    interface DataSource {
        fun isLoading(): Boolean
        fun canFinish(): Boolean
        fun givingActions(): List<GivingAction>
        fun fileUrl(key: String): GlideUrl?
    }
}

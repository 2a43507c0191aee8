/*
 * Runs the screen for adding a new charity or changing an existing charity's description. It is
 * both the view's data source and its delegate: the view reads name, description, loading and
 * editing state from here, and reports text edits and button taps back. Every change to the
 * loading flag, name or description calls view.notifyDataChanged so the view redraws. If charity
 * is left null, finishing creates a charity; otherwise it updates that one, tells the delegate,
 * and closes the screen.
 */
package app.quanonex.church.main.giving.charity.createoredit

import android.content.res.Resources
import app.quanonex.church.authorizewithpin.AuthorizeWithPinController
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.model.Charity
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Page
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers

class CreateOrEditCharityController(
    private val view: CreateOrEditCharityView,
    private val givingRepository: GivingRepository,
    private val resources: Resources,
    sessionRepository: SessionRepository
) : AuthorizeWithPinController(view, givingRepository, sessionRepository), CreateOrEditCharityView.DataSource, CreateOrEditCharityView.Delegate {

    // State

    var charity: Charity? = null
        set(value) {
            field = value
            // Only a non-null charity fills the form, so assigning null leaves the name and
            // description as they were. Each field assignment triggers its own notifyDataChanged.
            value?.let {
                // Editing an existing charity clears the mustAuthorize flag, which defaults to
                // true for creation.
                mustAuthorize = false
                name = it.getName(resources)
                description = it.description
            }
        }
    private var isLoading: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var name: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var description: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    override var mustAuthorize = true

    // Overrides

    override var page: Page = Page.CREATE_OR_EDIT_CHARITY
    override val pinDescriptionType: PinDescriptionType = PinDescriptionType.CREATE_CHARITY_OR_FUNDRAISER

    // Public

    var delegate: Delegate? = null

    // Private properties

    private val canFinish get() = name.isNotBlank()

    // Methods

    init {
        // The controller registers itself on the view as soon as it is built, so the view can read
        // state and forward events from then on.
        view.dataSource = this
        view.delegate = this
    }

    private fun createCharityIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // This check runs inside the coroutine. A blank or whitespace-only name returns before
            // isLoading changes or the repository is called.
            if (!canFinish) return@launchWithSupervisorScope
            // These assignments happen on the IO dispatcher, so notifyDataChanged is also called
            // from that context.
            isLoading = true
            try {
                val charity = givingRepository.createCharity(name, description)
                delegate?.onCharityCreated(charity)
                view.navigateBack(animated = true)
            } catch (e: Exception) {
                // A failure is wrapped in DonkeyError and passed to onErrorOccurred. The screen
                // stays open and the loading flag is still cleared below.
                onErrorOccurred(DonkeyError(e))
            }
            // This runs after both success and a caught failure, so the spinner never stays on
            // after an Exception.
            isLoading = false
        }
    }

    /**
     * Only the description is sent, because the name field is disabled while editing.
     */
    private fun updateCharity(charity: Charity, description: String) {
        launchWithSupervisorScope(Dispatchers.IO) {
            isLoading = true
            try {
                val newCharity = givingRepository.updateCharity(charity, description)
                // The delegate receives both the charity passed in and the one the repository
                // returned.
                delegate?.onCharityUpdated(charity, newCharity)
                view.navigateBack(animated = true)
            } catch (e: Exception) {
                onErrorOccurred(DonkeyError(e))
            }
            isLoading = false
        }
    }

    private fun createOrUpdateCharity() {
        // The property is copied to a local value so Kotlin can smart-cast it to non-null. A
        // mutable property cannot be smart-cast.
        val charity = this.charity
        if (charity != null) {
            updateCharity(charity, description)
        } else {
            createCharityIfPossible()
        }
    }

    // CreateOrEditCharityView.DataSource

    override fun canFinish(): Boolean = canFinish

    override fun description(): String = description

    override fun isEditing(): Boolean = charity != null

    override fun isLoading(): Boolean = isLoading

    override fun name(): String = name

    // CreateOrEditCharityView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack(true)
    }

    override fun onDescriptionChanged(description: String) {
        this.description = description
    }

    override fun onFinishButtonClicked() {
        createOrUpdateCharity()
    }

    override fun onNameChanged(name: String) {
        this.name = name
    }

    // Interaction

    interface Delegate {

        fun onCharityCreated(charity: Charity) = Unit
        /**
         * Both callbacks have empty default bodies, so an implementer can override only the one it
         * needs.
         */
        fun onCharityUpdated(oldCharity: Charity, updatedCharity: Charity) = Unit
    }
}

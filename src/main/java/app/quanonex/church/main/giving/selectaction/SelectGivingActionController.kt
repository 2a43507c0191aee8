/*
 * Builds and holds the list of giving choices for a selection screen: a charities entry, one entry
 * per fundraiser, and a create-fundraiser entry when the signed-in user may create causes. The
 * controller acts as both the view's data source and its delegate, and it wires itself in at
 * construction. Giving info is loaded on a background coroutine when it has never been loaded, and
 * again after a fundraiser is created so that fundraiser comes back preselected. Any change to the
 * list or to the loading flag tells the view to refresh, and finishing passes the selected choice
 * to the view's navigateBack.
 */
package app.quanonex.church.main.giving.selectaction

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.toPostFundraiser
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository

import kotlinx.coroutines.Dispatchers

class SelectGivingActionController(
    private val view: SelectGivingActionView,
    private val signedInUserRepository: SignedInUserRepository,
    private val givingRepository: GivingRepository,
    private val fileRepository: FileRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject), SelectGivingActionView.DataSource,
    SelectGivingActionView.Delegate {

    // <editor-fold desc="SelectGivingActionView.DataSource">

    override fun fileUrl(key: String) = fileRepository.fileUrl(key)

    override fun isLoading(): Boolean = loading

    /**
     * Starts as true only if the repository has never loaded giving info. Every assignment, even
     * of an unchanged value, triggers view.notifyDataChanged.
     */
    private var loading: Boolean = !givingRepository.hasLoadedGivingInfoAtLeastOnce
        private set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * The list is replaced as a whole and never mutated in place, and each assignment notifies the
     * view.
     */
    private var givingActions: List<GivingAction> = emptyList()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    override fun givingActions(): List<GivingAction> = givingActions

    /**
     * True once any action is selected. It is worked out on each read, so it follows givingActions
     * without extra state.
     */
    private val canFinish: Boolean get() = givingActions.any(GivingAction::isSelected)

    override fun canFinish(): Boolean = canFinish

    init {
        view.dataSource = this
        view.delegate = this
    }

    // </editor-fold>

    // <editor-fold desc="SelectGivingActionView.Delegate">

    override fun onViewCreate() {
        super.onViewCreate()
        setupGivingActions()
    }

    override fun onBackButtonClicked() {
        // Leaving by back passes nothing to the view, unlike finishing, which passes the
        // selection.
        view.navigateBack()
    }

    override fun onGivingActionSelected(givingAction: GivingAction) {
        updateSelectedGivingAction(givingAction)
    }

    /**
     * Does nothing when no action is selected, because the private navigateBack only navigates
     * when a selected action exists.
     */
    override fun onFinishButtonClicked() {
        navigateBack()
    }

    override fun onFundraiserCreated(fundraiserId: String) {
        // Loading is raised before the reload so the view shows progress. The new fundraiser's id
        // is carried through, so that fundraiser is preselected once the list is rebuilt.
        loading = true
        loadGivingInfo(fundraiserId)
    }

    // </editor-fold>

    // <editor-fold desc="Convenience">

    private fun navigateBack() {
        // Pass back the selected giving action to the view
        givingActions.firstOrNull { it.isSelected }?.let { selectedGivingAction ->
            view.navigateBack(selectedGivingAction)
        }
    }

    /**
     * False when no user is signed in, because the null-safe value is compared against true.
     */
    private val canCreateFundraiser: Boolean
        get() = signedInUserRepository.signedInUser?.canCreateOrUpdateCauses == true

    private fun setupGivingActions(selectedFundraiserId: String? = null) {
        // The list is built from repository data only after it has loaded at least once; otherwise
        // a load starts, and that load calls back here when it succeeds.
        if (givingRepository.hasLoadedGivingInfoAtLeastOnce) {
            // The charities entry always comes first and is never preselected. Each fundraiser is
            // selected only when its id equals selectedFundraiserId, so with a null id none is
            // selected. Example: two fundraisers, with the second one's id passed, gives
            // CHARITIES, FUNDRAISER, then FUNDRAISER (selected).
            val givingActions = listOf(
                GivingAction(
                    type = GivingActionType.CHARITIES,
                    isSelected = false,
                    charities = givingRepository.charities
                )
            ) + fundraisers.map { fundraiser ->
                GivingAction(
                    type = GivingActionType.FUNDRAISER,
                    fundraiser = fundraiser.toPostFundraiser(),
                    isSelected = fundraiser._id == selectedFundraiserId
                )
            }
            this.givingActions = givingActions
            // The create entry is appended last, and this second assignment notifies the view
            // again.
            if (canCreateFundraiser) {
                this.givingActions = this.givingActions + listOf(
                    GivingAction(
                        type = GivingActionType.CREATE_FUNDRAISER
                    )
                )
            }
        } else {
            // No id is forwarded on this path, so a first load never preselects a fundraiser.
            loadGivingInfo()
        }
    }

    private fun loadGivingInfo(selectedFundraiserId: String? = null) {
        // Runs on the IO dispatcher. The repository receives this coroutine scope and a callback
        // that forwards any PDF it produces to view.pdfUri.
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                givingRepository.loadGivingInfo(
                    this,
                    { pdf -> view.pdfUri(pdf) }
                )
                setupGivingActions(selectedFundraiserId)
            } catch (exception: Exception) {
                // A failed load is reported as a loading-balance-or-charities error, and the list
                // stays as it was.
                onErrorOccurred(
                    DonkeyError(
                        exception,
                        ErrorMessageType.LOADING_BALANCE_OR_CHARITIES_FAILED
                    )
                )
            }
            // This line is reached both after success and after a caught exception, so the loading
            // indicator is cleared in both cases.
            loading = false
        }
    }

    private fun updateSelectedGivingAction(givingAction: GivingAction) {
        // Don't update whether the 'CREATE_FUNDRAISER' GivingAction is selected or not
        if (givingAction.type == GivingActionType.CREATE_FUNDRAISER) {
            // Returns before the list is touched, so this entry never becomes the selected one and
            // never enables finishing.
            view.navigateToFundraiserNamePage()
            return
        }

        // Find currently selected GivingAction -- if any
        val previouslySelectedGivingAction = givingActions.firstOrNull { it.isSelected }

        // Select provided GivingAction
        val updatedGivingActions = givingActions.replaceElement(
            givingAction,
            givingAction.copy(isSelected = true)
        )

        // Persist deselection of old GivingAction element if needed
        givingActions = if (previouslySelectedGivingAction != null) {
            // Matching uses the element as it was before the update, and both passes finish before
            // the single assignment, so the view is notified once. Example: with A selected and B
            // tapped, B's copy is marked selected first, then A's copy is unmarked.
            updatedGivingActions.replaceElement(
                previouslySelectedGivingAction,
                previouslySelectedGivingAction.copy(isSelected = false)
            )
        } else {
            updatedGivingActions
        }
    }

    /**
     * Read from the repository on each access, so a rebuild after loading sees the latest
     * fundraisers.
     */
    private val fundraisers: List<Fundraiser> get() = givingRepository.fundraisers

    // </editor-fold>

}

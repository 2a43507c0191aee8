/*
 * Drives the giving screen: it answers the view's data queries, handles its user events and takes
 * results back from the charity detail, charity amount, create/edit charity and bank-selection
 * pages. Most screen state sits in charityListViewModel, which is only replaced whole through
 * setCharityListViewModel so the view is told of each change; selectedFundraiserId and three
 * loading flags sit beside it. Charity view models are built from givingRepository's charities
 * paired with stored amounts by index, and amount edits are written back at the same index.
 * onViewAppear registers for user updates, applies deep links and loads giving info; onViewResume
 * rebuilds the list from the repository; onViewDisappear unregisters.
 */
package app.quanonex.church.main.giving

import android.content.res.Resources
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.main.giving.charity.amount.CharityAmountController
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityController
import app.quanonex.church.main.giving.charity.detail.CharityDetailController
import app.quanonex.church.main.giving.charity.list.CharityListViewModel
import app.quanonex.church.main.giving.charity.list.CharityViewModel
import app.quanonex.church.main.giving.charity.list.charityId
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountController
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankController
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankView
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionController
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferController
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.post.creatoredit.CreateOrEditPostView
import app.quanonex.church.R
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Charity
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.postMessage
import app.quanonex.church.model.toPostFundraiser
import app.quanonex.church.model.Group
import app.quanonex.church.model.Media
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.QRCode
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.isDownloading
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

class GivingController(
    private val view: GivingView,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val givingRepository: GivingRepository,
    private val fileRepository: FileRepository,
    private val deepLinkRepository: DeepLinkRepository,
    private val resources: Resources,
    sessionRepository: SessionRepository
) :
    DonkeyController(view, sessionRepository),
    GivingView.DataSource,
    GivingView.Delegate,
    CharityDetailController.Delegate,
    CharityAmountController.Delegate,
    CreateOrEditCharityController.Delegate,
    SelectBankController.Delegate,
    SignedInUserRepository.Observer {

    /**
     * Set by setLoading around stop-charity and stop-fundraiser requests and exposed to the view
     * through isLoading().
     */
    private var isLoading = false
    /**
     * Guards loadGivingInfo against overlapping runs; it is true for the whole load even when no
     * skeleton is shown.
     */
    private var isLoadingGivingInfo = false
    /**
     * True while the balance top-up request runs, so the view can show progress on that action
     * alone.
     */
    private var isStartingIdealTransaction = false

    /**
     * Assigned in init before the view is wired, so no data-source call can reach it
     * uninitialised.
     */
    private lateinit var charityListViewModel: CharityListViewModel
    /**
     * Only an id is kept; getSelectedFundraiser looks it up again in the repository's current list
     * on each read.
     */
    private var selectedFundraiserId: String? = null

    /**
     * Absolute gap between balance and donation total, e.g. balance 10 and donations 25 give 15;
     * balance 30 and donations 25 would give 5, so callers check hasDonationsAmountExceededBalance
     * first.
     */
    private val balanceShortageAmount: Float
        get() {
            val balance = balance
            val charitiesAmount = charityDonationsAmount
            return abs(balance - charitiesAmount)
        }
    /**
     * A selected fundraiser makes donating possible whatever the charity amounts are; otherwise at
     * least one positive total is needed.
     */
    private val canDonate: Boolean
        get() {
            if (getSelectedFundraiser() != null) {
                return true
            }
            val totalCharitiesAmount = charityViewModels.map { it.amount }.sum()
            return totalCharitiesAmount > 0F
        }
    /**
     * Charities with an amount of zero or less are left out; each donation carries the charity's
     * id, the amount and the charity itself.
     */
    private val charityDonations: List<CharityDonation>
        get() = charityViewModels
            .filter { it.amount > 0F }
            .map { (charity, amount) -> CharityDonation(charity.id, amount, charity) }
    private val charityDonationsAmount: Float
        get() {
            val charityDonations = charityDonations
            val totalAmount = charityDonations.map { it.amount }.sum()
            return totalAmount
        }
    /**
     * A missing balance counts as 0, so before it loads any positive donation total counts as
     * exceeding it.
     */
    private val balance: Float
        get() {
            val balance = givingRepository.balance
            return balance ?: 0F
        }
    private val fundraisers: List<Fundraiser>
        get() = givingRepository.fundraisers

    /**
     * Strict comparison: balance 20 with donations 20 is not exceeded and leads to the money
     * transfer page.
     */
    private val hasDonationsAmountExceededBalance: Boolean
        get() {
            val balance = balance
            val charitiesAmount = charityDonationsAmount
            return balance < charitiesAmount
        }

    private val hasSelectedBank: Boolean
        get() = givingRepository.selectedBank != null

    private val charityViewModels: List<CharityViewModel>
        get() = charityListViewModel.charityViewModels

    /**
     * Throws if no user is signed in; init, updateCharityViewModel and several data-source methods
     * depend on it.
     */
    private val signedInUser: SignedInUser get() = signedInUserRepository.signedInUser!!

    init {
        // Shows the skeleton state until the repository has loaded giving info at least once.
        charityListViewModel =
            mapCharityListViewModel(!givingRepository.hasLoadedGivingInfoAtLeastOnce)
        view.dataSource = this
        view.delegate = this
    }

    /**
     * Returns null when the id is null or no longer matches a fundraiser, e.g. after the list
     * reloads without it.
     */
    private fun getSelectedFundraiser(): Fundraiser? {
        return fundraisers.firstOrNull { it._id == selectedFundraiserId }
    }

    // Pdfs

    private fun downloadOrOpenPdf(fundraiser: Fundraiser, pdf: RemotePdf) {
        launchWithSupervisorScope {
            // A uri stored on the pdf wins; otherwise the view is asked for a local copy, and only
            // when both are null does a download start.
            val uri = pdf.uri ?: view.pdfUri(pdf)
            if (uri != null) {
                view.openPdf(uri)
                return@launchWithSupervisorScope
            }

            downloadPdf(fundraiser, pdf)
        }
    }

    private suspend fun downloadPdf(fundraiser: Fundraiser, pdf: RemotePdf) {
        withContext(Dispatchers.Default) {
            // A tap while this pdf is already downloading starts no second download.
            if (pdf.isDownloading) {
                return@withContext
            }

            try {
                val progressListener = downloadPdfProgressListener(fundraiser, pdf)
                // The listener gets progress keyed by file, and the response body is saved through
                // the view under the pdf's key.
                val response = fileRepository.downloadFile(pdf.key, progressListener)
                val uri = view.saveFile(response.byteStream(), pdf.key)

                // Store the saved file's uri on the pdf before notifying the view.
                pdf.uri = uri

                view.notifyDownloadPdfCompleted(fundraiser, pdf)
            } catch (error: Exception) {
                // On failure pdf.uri stays unset, so the next tap tries the download again.
                onErrorOccurred(DonkeyError(error))
            }
        }
    }

    /**
     * Progress for other keys is ignored; matching updates are written onto the pdf before the
     * view is told, so it reads the new value.
     */
    internal fun downloadPdfProgressListener(
        fundraiser: Fundraiser,
        pdf: RemotePdf
    ): (key: String, progress: Int) -> Unit {
        return { key, progress ->
            if (key == pdf.key) {
                pdf.downloadProgress = progress
                view.notifyDownloadPdfProgressUpdated(fundraiser, pdf)
            }
        }
    }

    // Navigation

    private fun navigateToCharityAmountPage(charityViewModel: CharityViewModel) {
        // Each navigation closure casts the created controller to the expected type and configures
        // it before it shows; here the current amount is prefilled and the result returns through
        // onCharityAmountUpdated.
        view.navigateToCharityAmountPage { controller -> controller as CharityAmountController
            controller.delegate = this
            controller.charity = charityViewModel.charity
            controller.setCharityAmount(charityViewModel.amount)
        }
    }

    private fun navigateToCharityDetailPage(charityViewModel: CharityViewModel) {
        // Opened modally; edits and stop requests come back through onCharityUpdated and
        // onStopCharity.
        view.navigateToCharityDetailPage { controller -> controller as CharityDetailController
            controller.delegate = this
            controller.presentModally = true
            controller.charity = charityViewModel.charity
        }
    }

    private fun navigateToCreateOrEditCharityPage(charityViewModel: CharityViewModel? = null) {
        // Without a view model the page gets a null charity; results come back through
        // onCharityCreated or onCharityUpdated.
        view.navigateToCreateOrEditCharityPage { controller -> controller as CreateOrEditCharityController
            controller.delegate = this
            controller.charity = charityViewModel?.charity
        }
    }

    private fun navigateToCreatePostPage(group: Group, fundraiser: Fundraiser?) {
        val charities = givingRepository.charities
        // Lists every repository charity by its localized name, e.g. "A, B"; used only when there
        // is no fundraiser or it has no post message.
        val charitiesCommaSeparated = charities.joinToString(", ") { it.getName(resources) }
        val message =
            fundraiser?.postMessage ?: resources.getString(R.string.charities_this_week, charitiesCommaSeparated)

        view.navigateToCreatePostPage { controller -> controller as CreateOrEditPostController
            controller.group = group
            controller.fundraiser = fundraiser?.toPostFundraiser()
            controller.message = message
            controller.contentType = PostContentType.GIVING
            // The post style follows whether a fundraiser was passed, matching how the message was
            // chosen.
            controller.postStyle =
                if (fundraiser != null) CreateOrEditPostView.PostStyle.WITH_FUNDRAISER
                else CreateOrEditPostView.PostStyle.WITH_CHARITIES
        }
    }

    private fun navigateToEditFundraiserPageIfPossible() {
        // Does nothing when no fundraiser is selected.
        val fundraiser = getSelectedFundraiser() ?: return

        view.navigateToEditFundraiserPage(CreateOrEditFundraiserParameters(fundraiser = fundraiser))
    }

    private fun navigateToFullScreenMediaPage(fundraiser: Fundraiser, media: Media) {
        view.navigateToFullscreenMediaGalleryPage { controller -> controller as FullscreenMediaGalleryController
            // Videos come before images, and the start index is looked up in that combined order;
            // indexOf gives -1 if the media is not in it.
            val mediaList = fundraiser.videos + fundraiser.images
            controller.mediaList = mediaList
            controller.defaultActiveMediaIndex = mediaList.indexOf(media)
        }
    }

    private fun navigateToMoneyTransferPage() {
        view.navigateToMoneyTransferPage { controller -> controller as MoneyTransferController
            controller.mustAuthorize = true
        }
    }

    private fun navigateToSelectBankPage() {
        view.navigateToSelectBankPage { controller -> controller as SelectBankController
            controller.delegate = this
            // After a bank is chosen the page goes back and onBankSelected continues the top-up.
            controller.bankSelectedFlow = SelectBankView.BankSelectedFlow.GO_BACK
            controller.presentModally = true
        }
    }

    // Private Methods

    private fun loadGivingInfo() {
        launchWithSupervisorScope(Dispatchers.Default) {
            // Make sure we only ever call this method once at a time.
            if (isLoadingGivingInfo) {
                return@launchWithSupervisorScope
            }

            // The skeleton also shows when a prior load left no charities, not only on the first
            // load.
            val withSkeletonLoading = !givingRepository.hasLoadedGivingInfoAtLeastOnce
                || givingRepository.charities.isEmpty()

            // This writes isLoadingGivingInfo from withSkeletonLoading, which may be false, so the
            // next line is what turns the guard on.
            setLoadingGivingInfo(withSkeletonLoading)
            isLoadingGivingInfo = true
            try {
                // The controller and a lambda resolving local pdf uris go to the repository; the
                // returned info supplies the new balance.
                val givingInfo = givingRepository.loadGivingInfo(this) { pdf ->
                    view.pdfUri(pdf)
                }
                // View models are rebuilt from the freshly loaded charities, taking stored amounts
                // by index; copy keeps the user fields.
                val charityViewModels = mapCharityViewModels()
                val updatedListViewModel = charityListViewModel.copy(
                    balance = givingInfo.balance,
                    charityViewModels = charityViewModels
                )

                setCharityListViewModel(updatedListViewModel)
                // Writes each amount back at its index in the newly loaded order.
                updateAmounts(charityViewModels)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception, ErrorMessageType.LOADING_BALANCE_OR_CHARITIES_FAILED))
            }
            // Runs after success and failure alike, clearing the skeleton and the guard flag.
            setLoadingGivingInfo(false)
        }
    }

    private fun stopCharityButtonClicked(charityViewModel: CharityViewModel, mustConfirm: Boolean = true) {
        launchWithSupervisorScope(Dispatchers.Default) {
            // Confirmation is skipped when mustConfirm is false, as onStopCharity from the detail
            // page passes.
            if (mustConfirm && !view.confirmStopCharity(charityViewModel.charity)) {
                return@launchWithSupervisorScope
            }

            setLoading(true)
            try {
                givingRepository.stopCharity(charityViewModel.charity)
                // Removes the first element equal to the given view model from the current list.
                val updatedViewModels = charityViewModels - charityViewModel
                val updatedListViewModel = charityListViewModel.copy(charityViewModels = updatedViewModels)

                setCharityListViewModel(updatedListViewModel)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            setLoading(false)
        }
    }

    private fun stopFundraiserButtonClicked() {
        launchWithSupervisorScope(Dispatchers.Default) {
            val fundraiser = getSelectedFundraiser()

            // Nothing happens without a selected fundraiser or when the user declines.
            if (fundraiser == null || !view.confirmStopFundraiser(fundraiser)) {
                return@launchWithSupervisorScope
            }

            setLoading(true)
            try {
                givingRepository.stopFundraiser(fundraiser)
                // The selection is cleared only after the stop succeeds.
                setSelectedFundraiserId(null)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            setLoading(false)
        }
    }

    private fun updateBalanceWithShortageIfPossible() {
        launchWithSupervisorScope(Dispatchers.Default) {
            // Runs only when the donations exceed the balance, so the shortage passed on is the
            // missing part.
            if (!hasDonationsAmountExceededBalance) {
                return@launchWithSupervisorScope
            }

            setStartingIdealTransaction(true)
            try {
                // Requests a top-up of the shortage, e.g. balance 10 and donations 25 ask for 15,
                // and the returned transaction url is opened.
                val idealTransactionUrl = givingRepository.updateBalance(balanceShortageAmount)

                view.openUrl(idealTransactionUrl)
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            setStartingIdealTransaction(false)
        }
    }

    private fun charityAmountUpdated(charityViewModel: CharityViewModel, amount: Float) {
        // The same index is used for the list and for givingRepository.setAmount, keeping stored
        // amounts aligned with the charity order.
        val index = charityViewModels.indexOfFirst { it.charityId == charityViewModel.charityId }
        val updatedCharityViewModel = charityViewModel.copy(amount = amount)
        val viewModels = charityViewModels.replaceElement(index, updatedCharityViewModel)
        val updatedListViewModel = charityListViewModel.copy(charityViewModels = viewModels)

        setCharityListViewModel(updatedListViewModel)
        givingRepository.setAmount(index, amount)
    }

    private fun charityUpdated(oldCharity: Charity, updatedCharity: Charity) {
        // Ignores charities not in the list; the amount is kept and only the charity object is
        // swapped.
        val oldViewModel = charityViewModels.firstOrNull { it.charityId == oldCharity.id } ?: return
        val viewModel = oldViewModel.copy(charity = updatedCharity)
        val viewModels = charityViewModels.replaceElement(oldViewModel, viewModel)
        val updatedListViewModel = charityListViewModel.copy(charityViewModels = viewModels)

        setCharityListViewModel(updatedListViewModel)
    }

    private fun clearStoredCharityDonationsAndNavigateToEnterDirectDebitAmountPage(fundraiser: Fundraiser) {
        // Stored charity donations are emptied before the fundraiser direct-debit flow opens.
        givingRepository.charityDonations = (listOf())
        view.navigateToEnterDirectDebitAmountPage { controller -> controller as EnterDirectDebitAmountController
            controller.fundraiser = fundraiser
        }
    }

    private fun clearStoredCharityDonationsAndNavigateToStartIdealTransactionPage(fundraiser: Fundraiser? = null) {
        givingRepository.charityDonations = (listOf())
        view.navigateToStartIdealTransactionPage { controller -> controller as StartIdealTransactionController
            controller.fundraiser = fundraiser
        }
    }

    /**
     * A Give deep link overrides the current fundraiser selection and is then cleared, so it
     * applies only once. Any other link keeps the selection and is left for the tab it opens (this
     * runs on every resume of the main page, also while another tab shows).
     */
    private fun deepLinkIfNeeded() {
        val deepLink = deepLinkRepository.deepLink
        val fundraiserId = if (deepLink is Give) {
            deepLinkRepository.deepLink = null
            deepLink.fundraiserId
        } else {
            selectedFundraiserId
        }

        setSelectedFundraiserId(fundraiserId)
    }

    private fun donateButtonClicked(donationType: DonationType) {
        val selectedFundraiser = getSelectedFundraiser()

        // Without a selected fundraiser the donation type is ignored and the charity flow runs.
        if (selectedFundraiser == null) {
            donateToCharities()
            return
        }

        when (donationType) {
            DonationType.SINGLE -> clearStoredCharityDonationsAndNavigateToStartIdealTransactionPage(selectedFundraiser)
            DonationType.RECURRING -> clearStoredCharityDonationsAndNavigateToEnterDirectDebitAmountPage(selectedFundraiser)
            else -> { }
        }
    }

    private fun donateToCharities() {
        // Make sure the `donations` array is up-to-date.
        givingRepository.charityDonations = (charityDonations)

        // Exceeded with a bank: top up the shortage now; exceeded without one: pick a bank first,
        // which calls back into onBankSelected; otherwise, e.g. balance 50 and donations 30, go to
        // money transfer.
        if (hasDonationsAmountExceededBalance && hasSelectedBank) {
            updateBalanceWithShortageIfPossible()
        } else if (hasDonationsAmountExceededBalance) {
            navigateToSelectBankPage()
        } else {
            navigateToMoneyTransferPage()
        }
    }

    private fun fundraiserSelected(fundraiser: Fundraiser?) {
        setSelectedFundraiserId(fundraiser?._id)
    }

    private fun mapCharityListViewModel(isLoading: Boolean): CharityListViewModel {
        val charityViewModels = mapCharityViewModels()

        // Unlike the balance property, this passes the repository balance as is, which may be
        // null.
        return CharityListViewModel(
            isLoading = isLoading,
            signedInUser = signedInUser,
            balance = givingRepository.balance,
            charityViewModels = charityViewModels,
            canCreateOrUpdateCharities = signedInUser.canCreateOrUpdateCauses
        )
    }

    private fun mapCharityViewModels(): List<CharityViewModel> {
        // Pairs each charity with the amount stored at its position, so amounts follow list order,
        // not charity id.
        return givingRepository.charities.mapIndexed { index, charity ->
            val amount = givingRepository.getAmount(index)
            CharityViewModel(charity, amount)
        }
    }

    private fun mediaButtonClicked(fundraiser: Fundraiser, media: Media) {
        if (media is RemotePdf) {
            downloadOrOpenPdf(fundraiser, media)
        } else {
            navigateToFullScreenMediaPage(fundraiser, media)
        }
    }

    /**
     * Every list change passes through here so the view is always told about it.
     */
    internal fun setCharityListViewModel(charityListViewModel: CharityListViewModel) {
        this.charityListViewModel = charityListViewModel

        view.notifyDataChanged()
    }

    /**
     * Writes the same isLoading field as setLoading, so whichever runs last decides what the list
     * shows.
     */
    private fun setLoadingGivingInfo(isLoading: Boolean) {
        this.isLoadingGivingInfo = isLoading
        setCharityListViewModel(charityListViewModel.copy(isLoading = isLoading))
    }

    internal fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        setCharityListViewModel(charityListViewModel.copy(isLoading = isLoading))
    }

    private fun setSelectedFundraiserId(fundraiserId: String?) {
        selectedFundraiserId = fundraiserId

        view.notifyDataChanged()
    }

    /**
     * Only the view is told; the list model is left unchanged.
     */
    private fun setStartingIdealTransaction(isStartingIdealTransaction: Boolean) {
        this.isStartingIdealTransaction = isStartingIdealTransaction

        view.notifyDataChanged()
    }

    private fun updateAmounts(charityViewModels: List<CharityViewModel>) {
        charityViewModels.forEachIndexed { index, viewModel ->
            givingRepository.setAmount(index, viewModel.amount)
        }
    }

    /**
     * Refreshes only the user and permission fields, leaving charities, amounts and balance as
     * they are.
     */
    private fun updateCharityViewModel() {
        val updatedCharityViewModel = charityListViewModel.copy(
            signedInUser = signedInUser,
            canCreateOrUpdateCharities = signedInUser.canCreateOrUpdateCauses
        )

        setCharityListViewModel(updatedCharityViewModel)
    }

    // GivingView
    // Data Source

    override fun balanceShortageAmount(): Float {
        return balanceShortageAmount
    }

    override fun canCreateOrEditCharitiesAndFundraisers(): Boolean {
        return signedInUser.canCreateOrUpdateCauses
    }

    override fun canDonate(): Boolean {
        return canDonate
    }

    override fun charityListViewModel(): CharityListViewModel {
        return charityListViewModel
    }

    override fun fileUrl(key: String): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    override fun fundraisers(): List<Fundraiser> {
        return fundraisers
    }

    override fun givingQRCode(): QRCode? {
        return givingRepository.givingQRCode
    }

    override fun groupsWithPermissionToCreatePosts(): List<Group> {
        return groupRepository.getGroupsWithPermissionToCreatePosts()
    }

    override fun isBalanceExceeded(): Boolean {
        return hasDonationsAmountExceededBalance
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isStartingIdealTransaction(): Boolean {
        return isStartingIdealTransaction
    }

    override fun selectedFundraiser(): Fundraiser? {
        return getSelectedFundraiser()
    }

    override fun transactionCosts(): Float {
        return givingRepository.transactionCosts
    }

    // GivingView
    // Delegate

    override fun onAmountChanged(charity: Charity, amount: Float) {
        // Amount changes for charities not in the list are dropped.
        val charityViewModel = charityViewModels.firstOrNull { it.charityId == charity.id } ?: return
        charityAmountUpdated(charityViewModel, amount)
    }

    override fun onBalanceTopUpButtonClicked() {
        clearStoredCharityDonationsAndNavigateToStartIdealTransactionPage()
    }

    override fun onBankSelected(bank: Bank) {
        // Continues the top-up that donateToCharities deferred until a bank was chosen.
        updateBalanceWithShortageIfPossible()
    }

    override fun onCharityAmountClicked(charityViewModel: CharityViewModel) {
        navigateToCharityAmountPage(charityViewModel)
    }

    override fun onCharityAmountUpdated(charityViewModel: CharityViewModel, amount: Float) {
        charityAmountUpdated(charityViewModel, amount)
    }

    override fun onCharityCreated(charity: Charity) {
        // A new charity is picked up by a full reload, not by inserting it locally.
        loadGivingInfo()
    }

    override fun onCharityNameClicked(charityViewModel: CharityViewModel) {
        navigateToCharityDetailPage(charityViewModel)
    }

    /**
     * Both onCharityUpdated overloads, from the detail page and the create/edit page, lead to the
     * same update.
     */
    override fun onCharityUpdated(
        controller: CharityDetailController,
        oldCharity: Charity,
        updatedCharity: Charity,
    ) {
        charityUpdated(oldCharity, updatedCharity)
    }

    override fun onCharityUpdated(oldCharity: Charity, updatedCharity: Charity) {
        charityUpdated(oldCharity, updatedCharity)
    }

    override fun onCreateCharityButtonClicked() {
        navigateToCreateOrEditCharityPage()
    }

    override fun onCreateFundraiserButtonClicked() {
        view.navigateToFundraiserNamePage()
    }

    override fun onDonateButtonClicked(donationType: DonationType) {
        donateButtonClicked(donationType)
    }

    override fun onEditCharityButtonClicked(charityViewModel: CharityViewModel) {
        navigateToCreateOrEditCharityPage(charityViewModel)
    }

    override fun onEditFundraiserButtonClicked() {
        navigateToEditFundraiserPageIfPossible()
    }

    override fun onFundraiserCreatedOrEdited(fundraiserId: String) {
        // If the new fundraiser is not yet in the repository list, selectedFundraiser() returns
        // null until it appears.
        setSelectedFundraiserId(fundraiserId)
    }

    override fun onFundraiserSelected(fundraiser: Fundraiser?) {
        fundraiserSelected(fundraiser)
    }

    override fun onMediaButtonClicked(fundraiser: Fundraiser, media: Media) {
        mediaButtonClicked(fundraiser, media)
    }

    override fun onRefresh() {
        loadGivingInfo()
    }

    override fun onShareInGroupSelected(group: Group, fundraiser: Fundraiser?) {
        navigateToCreatePostPage(group, fundraiser)
    }

    override fun onShowMoreMediaButtonClicked(fundraiser: Fundraiser, media: Media) {
        mediaButtonClicked(fundraiser, media)
    }

    override fun onStopCharityButtonClicked(charityViewModel: CharityViewModel) {
        stopCharityButtonClicked(charityViewModel)
    }

    override fun onStopFundraiserButtonClicked() {
        stopFundraiserButtonClicked()
    }

    override fun onWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse) {
        view.openUrl(linkPreviewResponse.url)
    }

    // CharityDetailController.Delegate

    override fun onStopCharity(controller: CharityDetailController, charity: Charity) {
        val charityViewModel = charityViewModels.firstOrNull { it.charityId == charity.id } ?: return
        // Stops without showing this screen's confirmation dialog.
        stopCharityButtonClicked(charityViewModel, false)
    }

    // DonkeyController

    override fun onViewAppear() {
        // Registers for user updates before refreshing user fields, then applies a deep link and
        // starts loading.
        super.onViewAppear()

        signedInUserRepository.addObserver(this)
        updateCharityViewModel()
        deepLinkIfNeeded()
        loadGivingInfo()
    }

    override fun onViewDisappear() {
        super.onViewDisappear()

        // Pairs with addObserver in onViewAppear so user updates are not delivered while the view
        // is hidden.
        signedInUserRepository.removeObserver(this)
    }

    override fun onViewResume() {
        super.onViewResume()
        // Rebuilt from the repository with loading off; amount edits survive because
        // charityAmountUpdated already stored them there.
        val charityListViewModel = mapCharityListViewModel(false)

        setCharityListViewModel(charityListViewModel)
        deepLinkIfNeeded()
    }

    // SignedInUserRepository.Observer

    override fun onSignedInUserUpdated(user: SignedInUser) {
        // Keeps the user and permission fields current while the screen is visible.
        updateCharityViewModel()
    }
}

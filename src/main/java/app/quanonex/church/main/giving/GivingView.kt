/*
 * Defines the contract between the giving screen and the code that drives it. The screen reports
 * user actions through Delegate and pulls everything it shows from DataSource on demand. The
 * driver moves the screen on through navigation calls, suspending confirmation prompts and PDF
 * download notifications. Delegate and dataSource are non-null properties, so both must be
 * assigned before the screen uses them.
 */
package app.quanonex.church.main.giving

import app.quanonex.church.common.ui.ObservableLifecycleView
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.main.giving.charity.list.CharityListViewModel
import app.quanonex.church.main.giving.charity.list.CharityViewModel
import app.quanonex.church.model.Charity
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.Group
import app.quanonex.church.model.Media
import app.quanonex.church.model.QRCode
import app.quanonex.church.model.RemotePdf
import com.bumptech.glide.load.model.GlideUrl

interface GivingView : DonkeyView, ObservableLifecycleView {

    /**
     * FundraiserPageViewHolder calls onRefresh, onMediaButtonClicked and
     * onWebLinkPreviewButtonClicked from its views.
     */
    interface Delegate {
        fun onRefresh()
        fun onBalanceTopUpButtonClicked()
        fun onCharityAmountClicked(charity: CharityViewModel)
        fun onCharityAmountUpdated(charity: CharityViewModel, enteredAmount: Float)
        fun onCharityNameClicked(charity: CharityViewModel)
        fun onCreateCharityButtonClicked()
        fun onCreateFundraiserButtonClicked()
        fun onDonateButtonClicked(donationType: DonationType)
        fun onEditCharityButtonClicked(charity: CharityViewModel)
        fun onEditFundraiserButtonClicked()
        fun onFundraiserCreatedOrEdited(fundraiserId: String)
        /**
         * The argument is nullable, so selecting no fundraiser is reported through this same call.
         */
        fun onFundraiserSelected(fundraiser: Fundraiser?)
        fun onMediaButtonClicked(fundraiser: Fundraiser, media: Media)
        fun onShareInGroupSelected(group: Group, fundraiser: Fundraiser?)
        fun onShowMoreMediaButtonClicked(fundraiser: Fundraiser, media: Media)
        fun onStopCharityButtonClicked(charity: CharityViewModel)
        fun onStopFundraiserButtonClicked()
        fun onWebLinkPreviewButtonClicked(response: LinkPreviewResponse)
    }

    var delegate: Delegate

    /**
     * Queried by the view at the moment it needs a value, rather than pushed to it.
     */
    interface DataSource {
        fun balanceShortageAmount(): Float
        fun charityListViewModel(): CharityListViewModel
        fun givingQRCode(): QRCode?
        fun groupsWithPermissionToCreatePosts(): List<Group>
        /**
         * Its signature matches the (String) -> GlideUrl? argument of
         * FundraiserPageViewHolder.updateWith, so a reference to it can be passed there directly.
         */
        fun fileUrl(key: String): GlideUrl?
        fun isBalanceExceeded(): Boolean
        fun canDonate(): Boolean
        fun canCreateOrEditCharitiesAndFundraisers(): Boolean
        fun fundraisers(): List<Fundraiser>
        fun isLoading(): Boolean
        fun isStartingIdealTransaction(): Boolean
        // Null when no fundraiser is selected.
        fun selectedFundraiser(): Fundraiser?
        fun transactionCosts(): Float
    }

    var dataSource: DataSource

    /**
     * Each callback receives Any, so the receiving side must cast the argument to whatever type
     * that page returns.
     */
    fun navigateToCreateOrEditCharityPage(callback: (Any) -> Unit)
    fun navigateToCreatePostPage(callback: (Any) -> Unit)
    fun navigateToCharityAmountPage(callback: (Any) -> Unit)
    fun navigateToCharityDetailPage(callback: (Any) -> Unit)
    fun navigateToEditFundraiserPage(parameters: CreateOrEditFundraiserParameters)
    fun navigateToEnterDirectDebitAmountPage(callback: (Any) -> Unit)
    fun navigateToFullscreenMediaGalleryPage(callback: (Any) -> Unit)
    fun navigateToFundraiserNamePage()
    fun navigateToMoneyTransferPage(callback: (Any) -> Unit)
    fun navigateToSelectBankPage(callback: (Any) -> Unit)
    fun navigateToStartIdealTransactionPage(callback: (Any) -> Unit)

    /**
     * Suspends the calling coroutine until the prompt yields a Boolean, so the caller can act on
     * the answer in sequence.
     */
    suspend fun confirmStopCharity(charity: Charity): Boolean
    suspend fun confirmStopFundraiser(fundraiser: Fundraiser): Boolean

    /**
     * Both calls carry the fundraiser as well as the PDF, identifying which fundraiser's file the
     * update concerns.
     */
    fun notifyDownloadPdfCompleted(fundraiser: Fundraiser, pdf: RemotePdf)
    fun notifyDownloadPdfProgressUpdated(fundraiser: Fundraiser, pdf: RemotePdf)
}

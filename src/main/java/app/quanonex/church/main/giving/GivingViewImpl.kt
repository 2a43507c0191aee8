/*
 * Implements the giving screen as a view holding a pager whose first page lists charities and
 * whose other pages each show one fundraiser, with a tab strip, a toolbar and a bottom sheet for
 * the donate controls. All data is read from dataSource and every user action is forwarded to
 * delegate; dataSource must be set before onCreate, because onCreate ends with updateUI(false).
 * updateUI is the main refresh path: it rebuilds the pages when the fundraiser list changes, moves
 * the pager to the selected fundraiser, and then recomputes the toolbar, tabs, pages and donate
 * sheet from the current data. The donate options sheet is a second state of the bottom sheet,
 * opened by showDonateOptionsSheet and closed by dismissDonateOptionsSheet, and back presses and
 * tab reselection close it first.
 */
package app.quanonex.church.main.giving

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.OnTabSelectedListener
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.rectOnScreen
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.android.layoutWidth
import app.quanonex.church.common.extension.android.setMarginBottom
import app.quanonex.church.common.extension.android.setMarginEnd
import app.quanonex.church.common.extension.android.setMarginHorizontal
import app.quanonex.church.common.extension.android.setMarginStart
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.setSpan
import app.quanonex.church.common.extension.android.animation.addOnTransitionEndListener
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.ButtonWithImage
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.PageViewHolder
import app.quanonex.church.common.ui.PopupMenus
import app.quanonex.church.common.ui.android.BetterAnimation
import app.quanonex.church.common.ui.share.GivingShareSheet
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserParameters
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserViewImpl
import app.quanonex.church.fundraiser.name.FundraiserNameViewImpl
import app.quanonex.church.main.giving.charity.amount.CharityAmountViewImpl
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityViewImpl
import app.quanonex.church.main.giving.charity.detail.CharityDetailViewImpl
import app.quanonex.church.main.giving.charity.list.CharityListPageViewHolder
import app.quanonex.church.main.giving.charity.list.CharityListViewModel
import app.quanonex.church.main.giving.charity.list.CharityViewModel
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountViewImpl
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankViewImpl
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionViewImpl
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl
import app.quanonex.church.model.Charity
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.Group
import app.quanonex.church.model.QRCode
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.hasSupportForDirectDebit
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView

import kotlinx.coroutines.Dispatchers

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GivingViewImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DonkeyBaseView(context, attrs, defStyleAttr), GivingView, EasyViewPager.DataSource, EasyViewPager.Delegate {

    override lateinit var dataSource: GivingView.DataSource
    override lateinit var delegate: GivingView.Delegate

    /**
     * Last app bar offset seen, so the offset listener can skip repeated callbacks that carry the
     * same value.
     */
    private var previousAppBarLayoutVerticalOffSet = 0
    /**
     * Latest pager scroll state from onPageScrollStateChanged; 0 means idle, and
     * updateCharityListPageIfNeeded reads it.
     */
    private var viewPageScrollState = 0
    /**
     * Fundraiser list used for the last page rebuild; updateViewPagerIfNeeded compares the current
     * list against it with equals to decide whether the pages must be rebuilt.
     */
    private var previousFundraisers = emptyList<Fundraiser>()

    // Widens the gap between the donation option buttons with an overshoot.
    val donateOptionsAnimation: BetterAnimation = BetterAnimation().apply {
        // Progress it runs from 0 to 1 and becomes a margin of up to 8dp on the facing sides of
        // the two option buttons; at 0.5 each side gets 4dp, so the gap is 8dp. The overshoot
        // interpolator with tension 15 carries progress past 1 before it settles, so the gap
        // briefly grows wider than 16dp. dismissDonateOptionsSheet sets both margins back to 0.
        setApplyTransformations {
            val progressInPx = (dp(8f) * it).toInt()
            findViewById<MaterialButton>(R.id.givingSingleDonationButton).setMarginEnd(progressInPx)
            findViewById<MaterialButton>(R.id.givingRecurringDonationButton).setMarginStart(progressInPx)
        }
        setInterpolator(OvershootInterpolator(15f))
        setDuration(500)
    }

    /**
     * Built on the first share tap. fileUrl turns a null key into null and passes any other key to
     * dataSource for its URL.
     */
    private val givingShareSheet: GivingShareSheet by lazy {
        GivingShareSheet(context).apply {
            fileUrl = { key -> key?.let(this@GivingViewImpl.dataSource::fileUrl) }
        }
    }

    /**
     * Shared by the create flow and the edit flow. A result is acted on only when the returned
     * intent carries a fundraiserId extra; any result without it is ignored.
     */
    private val createOrEditFundraiserLauncher: ActivityResultLauncher<Intent> = donkeyActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val fundraiserId = it.data?.getStringExtra("fundraiserId") ?: return@registerForActivityResult
        if (::delegate.isInitialized) {
            delegate.onFundraiserCreatedOrEdited(fundraiserId)
        } else {
            // The delegate isn't set yet, so try again shortly.
            postDelayed({
                delegate.onFundraiserCreatedOrEdited(fundraiserId)
            }, 100)
        }
    }

    /**
     * Tab positions are offset by one from the fundraiser list because tab 0 is the charity list.
     * Tab 0 gives getOrNull(-1), which is null, so the delegate is told that no fundraiser is
     * selected; tab 2 gives fundraisers[1].
     */
    private val onTabSelectedListener = object : OnTabSelectedListener() {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val fundraiser = fundraisers.getOrNull(tab.position - 1)
            delegate.onFundraiserSelected(fundraiser)
        }
    }

    /**
     * The parameters travel as JSON produced by moshi and are attached with putParameters. The
     * resulting fundraiser id comes back through createOrEditFundraiserLauncher.
     */
    override fun navigateToEditFundraiserPage(parameters: CreateOrEditFundraiserParameters) {
        val intent = Intent(context, CreateOrEditFundraiserViewImpl::class.java)
        createOrEditFundraiserLauncher.launch(intent.putParameters(moshi.adapter(CreateOrEditFundraiserParameters::class.java).toJson(parameters)))
        overridePendingTransition(ModalPushActivityTransition)
    }

    /**
     * Uses the same launcher as editing, so a fundraiserId returned from this flow also reaches
     * onFundraiserCreatedOrEdited.
     */
    override fun navigateToFundraiserNamePage() {
        val intent = Intent(context, FundraiserNameViewImpl::class.java)
        createOrEditFundraiserLauncher.launch(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Every lookup below searches the inflated layout, so inflation must come first.
        addSubview(R.layout.view_giving)
        // Only react when the app bar offset actually changed.
        findViewById<AppBarLayout>(R.id.givingAppBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (verticalOffset == previousAppBarLayoutVerticalOffSet) return@OnOffsetChangedListener
            updateShowMoreCharitiesButton()
            previousAppBarLayoutVerticalOffSet = verticalOffset
        })
        findViewById<EasyViewPager>(R.id.givingViewPager).apply {
            // Tab titles follow the page order: position 0 gets the charities string, and position
            // n gets the name of fundraisers[n - 1].
            linkToTabLayout(this@GivingViewImpl.findViewById<TabLayout>(R.id.givingTabLayout)) { tab, position ->
                tab.text = when (position) {
                    0 -> getString(R.string.charities)
                    else -> fundraisers[position - 1].name
                }
            }
        }
        // The pager reads its pages from this view and reports scroll state and view holder
        // lifecycle back to it.
        findViewById<EasyViewPager>(R.id.givingViewPager).dataSource = this
        findViewById<EasyViewPager>(R.id.givingViewPager).delegate = this
        findViewById<AppCompatImageButton>(R.id.givingShareButton).setOnClickListener { onShareButtonClicked(it) }
        findViewById<AppCompatImageButton>(R.id.givingCreateFundraiserButton).setOnClickListener { delegate.onCreateFundraiserButtonClicked() }
        // Runs on every layout of the bottom sheet, but only a change in height pushes new heights
        // to the pages and rechecks the show-more button.
        findViewById<ConstraintLayout>(R.id.givingBottomSheet).addOnLayoutChangeListener { v, _, _, _, _, _, oldTop, _, oldBottom ->
            if (v.height != oldBottom - oldTop) {
                updateBottomSheetHeights()
                updateShowMoreCharitiesButton()
            }
        }
        findViewById<MaterialButton>(R.id.givingShowMoreCharitiesButton).setOnClickListener { onShowMoreCharitiesButtonClicked(it) }
        findViewById<ButtonWithImage>(R.id.givingStopFundraiserButton).setOnClickListener { delegate.onStopFundraiserButtonClicked() }
        findViewById<ButtonWithImage>(R.id.givingEditFundraiserButton).setOnClickListener { delegate.onEditFundraiserButtonClicked() }
        findViewById<MaterialButton>(R.id.givingDonateButton).setOnClickListener { onDonateButtonClicked(it) }
        findViewById<MaterialButton>(R.id.givingSingleDonationButton).setOnClickListener { delegate.onDonateButtonClicked(DonationType.SINGLE) }
        findViewById<MaterialButton>(R.id.givingRecurringDonationButton).setOnClickListener { delegate.onDonateButtonClicked(DonationType.RECURRING) }
        findViewById<MaterialButton>(R.id.givingBalanceTopUpButton).setOnClickListener { delegate.onBalanceTopUpButtonClicked() }
        // The status bar height is applied only once the view has been laid out. That happens at
        // once if a layout is already complete; otherwise it happens on the first layout change,
        // after which the one-shot listener removes itself. The spacer gets that height, the app
        // bar is pushed below it, and the pager gets the same bottom margin.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            findViewById<View>(R.id.statusBarView).layoutHeight = statusBarHeight
            findViewById<AppBarLayout>(R.id.givingAppBarLayout).setMarginTop(findViewById<View>(R.id.statusBarView).layoutHeight)
            findViewById<EasyViewPager>(R.id.givingViewPager).setMarginBottom(statusBarHeight)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    findViewById<View>(R.id.statusBarView).layoutHeight = statusBarHeight
                    findViewById<AppBarLayout>(R.id.givingAppBarLayout).setMarginTop(findViewById<View>(R.id.statusBarView).layoutHeight)
                    findViewById<EasyViewPager>(R.id.givingViewPager).setMarginBottom(statusBarHeight)
                }
            })
        }
        // The first render runs without a transition.
        updateUI(false)
    }

    /**
     * The permission request, download and toast run in a coroutine started on the main dispatcher
     * under a supervisor scope.
     */
    private fun downloadQRCode(name: String, url: String) {
        launchWithSupervisorScope(Dispatchers.Main) {
            askPermissionDownloadAndShowToast(name, url)
        }
    }

    /**
     * Returns the bottom sheet to its normal state. The edit container and donate button are
     * restored by the same rules as updateDonateAndEditButtons, the overlay is hidden and stops
     * handling clicks, and the option buttons are hidden with their animated margins reset to 0,
     * ready for the next showDonateOptionsSheet.
     */
    private fun dismissDonateOptionsSheet(animate: Boolean = true) {
        if (animate) {
            // The top view of the bottom sheet is left out of the animated transition.
            val transition = ParallelAutoTransition().excludeTarget(findViewById<FrameLayout>(R.id.givingBottomSheetTopView), true)
            beginDelayedTransition(transition)
        }
        val editFundraiserContainerVisibility = if (canCreateOrEditCharitiesAndFundraisers && isActivePageFundraiser) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.givingEditFundraiserContainer).visibility = editFundraiserContainerVisibility
        findViewById<MaterialButton>(R.id.givingDonateButton).apply {
            // INVISIBLE rather than GONE keeps the button's layout space while an iDEAL
            // transaction is starting.
            visibility = if (isStartingIdealTransaction) View.INVISIBLE else View.VISIBLE
            text = donateButtonText
        }
        findViewById<FrameLayout>(R.id.givingDonateOptionSheetOverlay).apply {
            setOnClickListener(null)
            visibility = View.GONE
        }
        findViewById<MaterialTextView>(R.id.givingChooseDonateOptionTextView).apply {
            visibility = View.GONE
        }
        findViewById<MaterialButton>(R.id.givingSingleDonationButton).apply {
            // INVISIBLE keeps the option buttons' space in the layout while they are hidden.
            visibility = View.INVISIBLE
            setMarginEnd(0)
        }
        findViewById<MaterialButton>(R.id.givingRecurringDonationButton).apply {
            visibility = View.INVISIBLE
            setMarginStart(0)
        }
    }

    // MARK: Getters

    private val activeFundraiserPageViewHolder: FundraiserPageViewHolder?
        get() = findViewById<EasyViewPager>(R.id.givingViewPager).currentViewHolder as? FundraiserPageViewHolder

    private val balanceShortageAmount: Float
        get() = dataSource.balanceShortageAmount()

    /**
     * Read from the live view each time, so it is 0 until the bottom sheet has been laid out.
     */
    private val bottomSheetHeight: Int
        get() = findViewById<ConstraintLayout>(R.id.givingBottomSheet).height

    private val canCreateOrEditCharitiesAndFundraisers: Boolean
        get() = dataSource.canCreateOrEditCharitiesAndFundraisers()

    private val canDonate: Boolean
        get() = dataSource.canDonate()

    /**
     * Non-null only while page 0 is on screen. activeFundraiserPageViewHolder is the counterpart
     * for fundraiser pages; both cast the same current holder, so at most one of them is non-null
     * at a time.
     */
    private val charityListPageViewHolder: CharityListPageViewHolder?
        get() = findViewById<EasyViewPager>(R.id.givingViewPager).currentViewHolder as? CharityListPageViewHolder

    private val charityListViewModel: CharityListViewModel
        get() = dataSource.charityListViewModel()

    private val currentPage: Int
        get() = findViewById<EasyViewPager>(R.id.givingViewPager).currentPage

    private val currentViewHolder: PageViewHolder?
        get() = findViewById<EasyViewPager>(R.id.givingViewPager).currentViewHolder as? PageViewHolder

    /**
     * Chosen in this order: empty while an iDEAL transaction is starting; the plain give label on
     * fundraiser pages; the iDEAL label with transaction costs on the charity page when the
     * balance is exceeded; and the plain give label otherwise.
     */
    private val donateButtonText: CharSequence
        get() = if (isStartingIdealTransaction) "" else if (isActivePageFundraiser) getString(R.string.give) else if (isBalanceExceeded) giveWithIdealText else getString(R.string.give)

    private val fundraisers: List<Fundraiser>
        get() = dataSource.fundraisers()

    private val giveWithIdealText: SpannableString
        get() {
            // Two spaces separate the iDEAL label from the costs text, which is "+" followed by
            // the currency-formatted transaction costs.
            val string = SpannableString("${getString(R.string.give_ideal)}  $transactionCostsWithCurrency")
            // The costs text and a span with the transaction costs button style are handed to the
            // setSpan extension.
            string.setSpan(transactionCostsWithCurrency, TextAppearanceSpan(context, R.style.Button_Transaction_Costs))
            return string
        }

    private val givingQRCode: QRCode?
        get() = dataSource.givingQRCode()

    private val groups: List<Group>
        get() = dataSource.groupsWithPermissionToCreatePosts()

    /**
     * Lets the toolbar offer sharing on the charity page, where no fundraiser is selected.
     */
    private val hasGivingQRCode: Boolean
        get() = (givingQRCode != null)

    private val selectedFundraiser: Fundraiser?
        get() = dataSource.selectedFundraiser()

    private val transactionCostsWithCurrency: String
        get() = "+${dataSource.transactionCosts().formatAsCurrency()}"

    // MARK: Convenience

    private val isActivePageFundraiser: Boolean
        get() = (currentPage > 0)

    private val isBalanceExceeded: Boolean
        get() = dataSource.isBalanceExceeded()

    /**
     * The overlay's visibility is the only record of whether the donate options sheet is open.
     */
    private val isDonateOptionsSheetVisible: Boolean
        get() = findViewById<FrameLayout>(R.id.givingDonateOptionSheetOverlay).visibility == View.VISIBLE

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isStartingIdealTransaction: Boolean
        get() = dataSource.isStartingIdealTransaction()

    // MARK: Handling user input

    private fun onDonateButtonClicked(@Suppress("UNUSED_PARAMETER") _view: View) {
        // Only a selected fundraiser with direct debit support offers a choice between single and
        // recurring giving. On the charity page selectedFundraiser is null, so the tap goes
        // straight to a single donation.
        if (selectedFundraiser?.hasSupportForDirectDebit == true) {
            showDonateOptionsSheet()
        } else {
            delegate.onDonateButtonClicked(DonationType.SINGLE)
        }
    }

    /**
     * Set as the overlay's click listener once the options sheet has finished opening, so a tap
     * outside the option buttons closes the sheet.
     */
    private fun onDonateOptionsOverlayClicked(@Suppress("UNUSED_PARAMETER") _view: View) {
        dismissDonateOptionsSheet()
    }

    private fun onShareButtonClicked(@Suppress("UNUSED_PARAMETER") _view: View) {
        // Captured once, so the share-in-group callback uses the fundraiser that was selected when
        // the sheet opened, even if the selection changes later.
        val selectedFundraiser = selectedFundraiser
        givingShareSheet.apply {
            onShareInGroupSelected = { group -> this@GivingViewImpl.delegate.onShareInGroupSelected(group, selectedFundraiser) }
            onDownloadQRCodeSelected = ::downloadQRCode
            title = (
                when (selectedFundraiser) {
                    null -> getString(R.string.share_charities)
                    else -> getString(R.string.share_fundraiser_with_name, selectedFundraiser.name)
                }
            )
            // A fundraiser's own QR code takes precedence; on the charity page the general giving
            // QR code is used.
            qrCode = selectedFundraiser?.qrCode ?: this@GivingViewImpl.givingQRCode
            groups = this@GivingViewImpl.groups
            fundraiserName = selectedFundraiser?.name
            show()
        }
    }

    private fun onShowMoreCharitiesButtonClicked(@Suppress("UNUSED_PARAMETER") _view: View) {
        // Collapses the app bar with animation before the charity list scrolls to its end.
        findViewById<AppBarLayout>(R.id.givingAppBarLayout).setExpanded(false, true)
        charityListPageViewHolder?.scrollToBottom()
    }

    /**
     * Long-press handler for charities. It does nothing for users who may not manage charities and
     * fundraisers; otherwise it shows the admin menu at the last touch-down point.
     */
    internal fun showCharityAdminMenuIfPossible(charityViewModel: CharityViewModel) {
        if (!canCreateOrEditCharitiesAndFundraisers) return
        PopupMenus.showCharityAdminMenu(activity, donkeyActivity.lastTouchDownPosition, charityViewModel.charity, onEditCharityClicked = { delegate.onEditCharityButtonClicked(charityViewModel) }, onStopCharityClicked = { delegate.onStopCharityButtonClicked(charityViewModel) })
    }

    /**
     * Suspends the caller until the user taps a button, resuming with false for cancel and true
     * for stop. The dialog is built on the UI thread, so the caller's dispatcher does not matter.
     */
    private suspend fun showConfirmStopFundraiserDialog(fundraiser: Fundraiser) = suspendCoroutine<Boolean> { continuation ->
        onUiThread {
            Dialogs.confirmation(
                context = context,
                title = getString(R.string.are_you_sure),
                message = getString(R.string.message_stop_fundraiser, fundraiser.name),
                negativeText = getString(R.string.cancel),
                positiveText = getString(R.string.fundraiser_stop_yes),
                onNegative = { continuation.resume(false) },
                onPositive = { continuation.resume(true) }
            ).show()
        }
    }

    /**
     * Opens the options sheet in two phases. First the overlay and the prompt text appear inside
     * an animated transition. Only when that transition ends does the donate button give way to
     * the single and recurring buttons, the overlay begin closing the sheet on tap, and the margin
     * animation start.
     */
    private fun showDonateOptionsSheet() {
        val transition = ParallelAutoTransition().excludeTarget(findViewById<FrameLayout>(R.id.givingBottomSheetTopView), true).addOnTransitionEndListener {
            findViewById<MaterialButton>(R.id.givingDonateButton).visibility = View.INVISIBLE
            findViewById<MaterialButton>(R.id.givingRecurringDonationButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.givingSingleDonationButton).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.givingDonateOptionSheetOverlay).setOnClickListener { onDonateOptionsOverlayClicked(it) }
            findViewById<MaterialTextView>(R.id.givingChooseDonateOptionTextView).startAnimation(donateOptionsAnimation)
        }
        beginDelayedTransition(transition)
        // Must run before the edit container is hidden below, because this call sets the
        // container's visibility too and would otherwise show it again.
        updateDonateAndEditButtons()
        findViewById<ConstraintLayout>(R.id.givingEditFundraiserContainer).visibility = View.GONE
        findViewById<FrameLayout>(R.id.givingDonateOptionSheetOverlay).visibility = View.VISIBLE
        findViewById<MaterialTextView>(R.id.givingChooseDonateOptionTextView).visibility = View.VISIBLE
    }

    // MARK: UI

    private fun updateBottomSheetHeights() {
        // Both getters look at the current page, so only the page on screen receives the height.
        charityListPageViewHolder?.bottomSheetHeight = bottomSheetHeight
        activeFundraiserPageViewHolder?.bottomSheetHeight = bottomSheetHeight
    }

    /**
     * Refreshes the charity list only when it is the page on screen, and tells it whether the
     * pager is idle.
     */
    private fun updateCharityListPageIfNeeded() {
        // Scroll state 0: the view pager is idle
        charityListPageViewHolder?.updateWith(charityListViewModel, dataSource::fileUrl, viewPageScrollState == 0)
    }

    /**
     * The edit controls appear only for users who may manage fundraisers, and only on a fundraiser
     * page; an admin on page 0, for example, sees no edit container.
     */
    private fun updateDonateAndEditButtons() {
        val editFundraiserContainerVisibility = if (canCreateOrEditCharitiesAndFundraisers && isActivePageFundraiser) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.givingEditFundraiserContainer).visibility = editFundraiserContainerVisibility
        findViewById<MaterialButton>(R.id.givingDonateButton).apply {
            visibility = if (isStartingIdealTransaction) View.INVISIBLE else View.VISIBLE
            text = donateButtonText
        }
    }

    private fun updateDonateSheet() {
        // While the options sheet is open, the donate button and edit container are hidden behind
        // it, so a refresh must not bring them back.
        if (!isDonateOptionsSheetVisible) {
            updateDonateAndEditButtons()
        }
        val isBalanceExceeded = isBalanceExceeded
        // The shortage text and the top-up button share one condition: the balance is exceeded and
        // the charity page is shown.
        val shouldShowBalanceShortageTextView = isBalanceExceeded && !isActivePageFundraiser
        findViewById<MaterialTextView>(R.id.givingBalanceShortageTextView).apply {
            text = getString(R.string.donation_balance_shortage, balanceShortageAmount.formatAsCurrency())
            visibility = if (shouldShowBalanceShortageTextView) View.VISIBLE else View.GONE
        }
        findViewById<MaterialButton>(R.id.givingDonateButton).apply {
            isEnabled = canDonate
        }
        findViewById<ProgressBar>(R.id.givingStartIdealTransactionActivityIndicator).apply {
            // The progress indicator shows for exactly as long as the donate button is made
            // invisible for a starting iDEAL transaction.
            visibility = if (isStartingIdealTransaction) View.VISIBLE else View.GONE
        }
        findViewById<MaterialButton>(R.id.givingBalanceTopUpButton).apply {
            visibility = if (shouldShowBalanceShortageTextView) View.VISIBLE else View.GONE
        }
    }

    /**
     * Refreshes a fundraiser's page only when that page is on screen. Its page index is one more
     * than its list index, so fundraisers[0] lives on page 1. Called from updateUI and from the
     * PDF download callbacks.
     */
    private fun updateFundraiserPage(fundraiser: Fundraiser?) {
        if (fundraiser == null) return
        val position = fundraisers.indexOf(fundraiser) + 1
        if (position == -1 || currentPage != position) return
        activeFundraiserPageViewHolder?.updateWith(fundraiser, isLoading, dataSource::fileUrl)
    }

    /**
     * Posts to the UI thread and asks the charity list how many names lie below the top of the
     * bottom sheet container. A count of -1 leaves the button unchanged; null (a fundraiser page)
     * or 0 hides it; a count of 3, for example, shows it with that count in its text, provided
     * nothing is loading.
     */
    internal fun updateShowMoreCharitiesButton() {
        onUiThread {
            val hiddenCharityNames = charityListPageViewHolder?.numberOfHiddenCharityNames(findViewById<ConstraintLayout>(R.id.givingBottomSheetContainer).rectOnScreen.top)
            if (hiddenCharityNames == -1) return@onUiThread
            val canShowMoreCharities = hiddenCharityNames != null && hiddenCharityNames > 0
            findViewById<MaterialButton>(R.id.givingShowMoreCharitiesButton).apply {
                visibility = if (!isLoading && !isActivePageFundraiser && canShowMoreCharities) View.VISIBLE else View.GONE
            }
            findViewById<MaterialButton>(R.id.givingShowMoreCharitiesButton).apply {
                // hiddenCharityNames is non-null whenever canShowMoreCharities holds.
                text = if (canShowMoreCharities) getString(R.string.more_charities, hiddenCharityNames!!) else ""
            }
        }
    }

    private fun updateTabLayout() {
        // With two or more fundraisers (three or more tabs) the tabs scroll, sit centred and wrap
        // their content. With one fundraiser the two tabs fill the full width, and with none the
        // tab strip is hidden.
        val canTabsScroll = fundraisers.size > 1
        findViewById<TabLayout>(R.id.givingTabLayout).apply {
            tabGravity = if (canTabsScroll) TabLayout.GRAVITY_CENTER else TabLayout.GRAVITY_FILL
            tabMode = if (canTabsScroll) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
            layoutWidth = if (canTabsScroll) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            visibility = if (fundraisers.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun updateToolbar() {
        // The title is the giving page title on page 0; otherwise it is the name of the fundraiser
        // on that page, or null if the list no longer has it.
        findViewById<MaterialTextView>(R.id.givingTitleTextView).text = if (currentPage == 0) getString(R.string.page_giving) else fundraisers.getOrNull(currentPage - 1)?.name
        findViewById<AppCompatImageButton>(R.id.givingShareButton).visibility = if (hasGivingQRCode || selectedFundraiser != null) View.VISIBLE else View.GONE
        findViewById<AppCompatImageButton>(R.id.givingCreateFundraiserButton).visibility = if (canCreateOrEditCharitiesAndFundraisers) View.VISIBLE else View.GONE
        val shareButtonIsVisible = findViewById<AppCompatImageButton>(R.id.givingShareButton).visibility == View.VISIBLE
        val createFundraiserButtonIsVisible = findViewById<AppCompatImageButton>(R.id.givingCreateFundraiserButton).visibility == View.VISIBLE
        // The titles' horizontal margin leaves room for the visible toolbar buttons: 112dp when
        // both share and create are shown, 56dp when one is, and 16dp when neither is.
        val margin = dp(when {
            shareButtonIsVisible && createFundraiserButtonIsVisible -> 112
            shareButtonIsVisible || createFundraiserButtonIsVisible -> 56
            else -> 16
        })
        findViewById<LinearLayout>(R.id.titlesContainer).setMarginHorizontal(margin)
    }

    private fun updateViewPagerIfNeeded() {
        if (fundraisers != previousFundraisers) {
            // The listener is detached while the pages are rebuilt, so tab changes caused by the
            // rebuild do not reach delegate.onFundraiserSelected.
            findViewById<TabLayout>(R.id.givingTabLayout).removeOnTabSelectedListener(onTabSelectedListener)
            findViewById<EasyViewPager>(R.id.givingViewPager).notifyDataSetChanged()
            findViewById<TabLayout>(R.id.givingTabLayout).addOnTabSelectedListener(onTabSelectedListener)
        }
        // The pager follows the selection by _id. A selected fundraiser at index 2 puts the pager
        // on page 3; no selection, or one missing from the list, puts it on page 0.
        val fundraiserIndex = fundraisers.indexOfFirst { it._id == selectedFundraiser?._id }
        findViewById<EasyViewPager>(R.id.givingViewPager).currentPage = if (fundraiserIndex != -1) fundraiserIndex + 1 else 0
        // Stored after the page change, so the next call rebuilds only when the list differs.
        previousFundraisers = fundraisers
    }

    // MARK: GivingView

    override suspend fun confirmStopCharity(charity: Charity) = Dialogs.showConfirmStopCharityDialog(activity, charity)

    override suspend fun confirmStopFundraiser(fundraiser: Fundraiser) = showConfirmStopFundraiserDialog(fundraiser)

    /**
     * Like the other navigate methods here, opens the screen as an activity with the modal push
     * transition and passes controllerPreparationHandler through to startActivity.
     */
    override fun navigateToCharityAmountPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(CharityAmountViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToCharityDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(CharityDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToCreateOrEditCharityPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(CreateOrEditCharityViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToCreatePostPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(CreateOrEditPostViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToEnterDirectDebitAmountPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(EnterDirectDebitAmountViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToFullscreenMediaGalleryPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(FullscreenMediaGalleryViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToMoneyTransferPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(MoneyTransferViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToSelectBankPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(SelectBankViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToStartIdealTransactionPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(StartIdealTransactionViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    /**
     * Both PDF callbacks switch to the UI thread and refresh the fundraiser's page, which
     * updateFundraiserPage skips unless that page is on screen.
     */
    override fun notifyDownloadPdfCompleted(fundraiser: Fundraiser, remotePdf: RemotePdf) {
        onUiThread {
            updateFundraiserPage(fundraiser)
        }
    }

    override fun notifyDownloadPdfProgressUpdated(fundraiser: Fundraiser, remotePdf: RemotePdf) {
        onUiThread {
            updateFundraiserPage(fundraiser)
        }
    }

    override fun updateUI(animated: Boolean) {
        // The animated path leaves the titles, tabs, pager, show-more button and bottom sheet top
        // view out of the transition.
        if (animated) {
            val transition = ParallelAutoTransition()
                .excludeTarget(findViewById<LinearLayout>(R.id.titlesContainer), true)
                .excludeTarget(findViewById<TabLayout>(R.id.givingTabLayout), true)
                .excludeTarget(findViewById<EasyViewPager>(R.id.givingViewPager), true)
                .excludeTarget(findViewById<MaterialButton>(R.id.givingShowMoreCharitiesButton), true)
                .excludeTarget(findViewById<FrameLayout>(R.id.givingBottomSheetTopView), true)
            beginDelayedTransition(transition)
        }
        // Order matters here: updateViewPagerIfNeeded sets currentPage before the toolbar, tab
        // layout and page updates read it, and the bottom sheet heights are read after the donate
        // sheet content may have changed them.
        updateViewPagerIfNeeded()
        updateToolbar()
        updateTabLayout()
        updateCharityListPageIfNeeded()
        updateFundraiserPage(selectedFundraiser)
        updateDonateSheet()
        updateBottomSheetHeights()
        updateShowMoreCharitiesButton()
    }

    // MARK: EasyViewPager.DataSource

    override fun numberOfPages(viewPager: EasyViewPager) =
        fundraisers.size + 1 // Charity list plus one page per fundraiser

    /**
     * Layout ids double as view types, and viewHolderForItemView maps them back to holder classes.
     */
    override fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int {
        return if (position == 0) R.layout.page_charity_list else R.layout.page_fundraiser
    }

    override fun viewHolderForItemView(viewPager: EasyViewPager, itemView: View, viewType: Int): EasyViewPager.ViewHolder =
        if (viewType == R.layout.page_charity_list) CharityListPageViewHolder(itemView) else FundraiserPageViewHolder(itemView)

    // MARK: EasyViewPager.Delegate

    override fun onPageScrolled(viewPager: EasyViewPager, position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The pager callbacks that need nothing extra here defer to the interface defaults.
        super<EasyViewPager.Delegate>.onPageScrolled(viewPager, position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(viewPager: EasyViewPager, position: Int) {
        super<EasyViewPager.Delegate>.onPageSelected(viewPager, position)
    }

    override fun onPageScrollStateChanged(viewPager: EasyViewPager, state: Int) {
        // Stores the state for updateCharityListPageIfNeeded to read.
        viewPageScrollState = state
        // Scroll state 0: the view pager is idle
        if (state == 0) {
            updateShowMoreCharitiesButton()
        }
    }

    /**
     * Fundraiser pages take fundraisers[position - 1], so position 1 shows fundraisers[0]. Both
     * kinds of holder receive the screen's delegate and the current bottom sheet height; the
     * charity list also gets long-press and scroll callbacks, which open the admin menu and
     * recheck the show-more button.
     */
    override fun prepareViewHolderForDisplay(viewPager: EasyViewPager, viewHolder: EasyViewPager.ViewHolder, position: Int) {
        when (viewHolder) {
            is CharityListPageViewHolder -> {
                viewHolder.apply {
                    delegate = this@GivingViewImpl.delegate
                    onCharityLongPress = ::showCharityAdminMenuIfPossible
                    bottomSheetHeight = this@GivingViewImpl.bottomSheetHeight
                    onScrollChangeListener = { updateShowMoreCharitiesButton() }
                    updateWith(this@GivingViewImpl.charityListViewModel, this@GivingViewImpl.dataSource::fileUrl)
                }
            }
            is FundraiserPageViewHolder -> {
                val fundraiser = fundraisers[position - 1]
                viewHolder.apply {
                    delegate = this@GivingViewImpl.delegate
                    bottomSheetHeight = this@GivingViewImpl.bottomSheetHeight
                    updateWith(fundraiser, this@GivingViewImpl.isLoading, this@GivingViewImpl.dataSource::fileUrl)
                }
            }
        }
    }

    override fun prepareViewHolderForReuse(viewPager: EasyViewPager, viewHolder: EasyViewPager.ViewHolder) {
        super<EasyViewPager.Delegate>.prepareViewHolderForReuse(viewPager, viewHolder)
    }

    override fun stableIdForPageAt(viewPager: EasyViewPager, position: Int) =
        super<EasyViewPager.DataSource>.stableIdForPageAt(viewPager, position)

    // MARK: Activity Lifecycle

    override fun onBackPressed(): Boolean {
        // Back first closes an open options sheet and reports the press as handled.
        if (isDonateOptionsSheetVisible) {
            dismissDonateOptionsSheet()
            return true
        }
        return super.onBackPressed()
    }

    // MARK: Reacting to lifecycle events

    fun onMainTabReselected() {
        // Each reselection steps back one level. It closes the options sheet if open; otherwise it
        // leaves a fundraiser page by clearing the selection through the delegate; otherwise, on
        // the charity list, it pulls to refresh when already at the top, or expands the app bar
        // and scrolls to the top. A missing view holder counts as scrolled to the top.
        onUiThread {
            val currentRecyclerViewScrolledToTop = currentViewHolder?.isScrolledToTop() ?: true
            if (isDonateOptionsSheetVisible) {
                dismissDonateOptionsSheet()
            } else if (currentPage > 0) {
                delegate.onFundraiserSelected(null)
            } else if (currentRecyclerViewScrolledToTop) {
                currentViewHolder?.manuallyPullToRefreshIfPossible()
            } else {
                findViewById<AppBarLayout>(R.id.givingAppBarLayout).setExpanded(true, true)
                currentViewHolder?.scrollToTop()
            }
        }
    }
}

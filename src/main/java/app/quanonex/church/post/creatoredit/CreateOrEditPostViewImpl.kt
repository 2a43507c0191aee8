/*
 * An Android activity screen for writing a new post or editing an existing one. It keeps no post
 * data of its own: updateUI reads everything from dataSource and pushes it into the views. Most
 * user actions are forwarded to delegate, including button taps, text changes, picked media or
 * PDFs, a chosen giving action and back presses. onCreate wires the listeners, adds the group
 * picker overlay and calls updateUI. onCreateOptionsMenu calls updateUI again once the finish item
 * exists. Picking a giving action opens a second activity, and the JSON it returns is parsed with
 * Moshi before it reaches delegate.
 */
package app.quanonex.church.post.creatoredit

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.GivingCharitiesView
import app.quanonex.church.common.ui.GivingFundraiserView
import app.quanonex.church.common.ui.donkey.AndroidBug5497Workaround
import app.quanonex.church.common.ui.donkey.selectgroup.SelectGroupButtonView
import app.quanonex.church.common.ui.donkey.selectgroup.SelectGroupListView
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.linkpreview.LinkPreviewView
import app.quanonex.church.main.giving.selectaction.GivingAction
import app.quanonex.church.main.giving.selectaction.SelectGivingActionViewImpl
import app.quanonex.church.model.Group
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.PostContentType
import app.quanonex.church.post.SharedDiscoverGroupsView
import app.quanonex.church.post.SharedGroupView
import app.quanonex.church.post.SharedPostView

/**
 * Holds no post state of its own. Every property below asks dataSource on each read, so updateUI
 * always shows the current data. dataSource and delegate must be set before onCreate runs, or the
 * first read throws NullPointerException.
 */
class CreateOrEditPostViewImpl : DonkeyBaseActivity(R.layout.view_create_or_edit_post), CreateOrEditPostView, SelectGroupListView.Delegate {

    /**
     * Must be set before onCreate, because every private property below and the lazy
     * selectGroupListView read it with !!.
     */
    override var dataSource: CreateOrEditPostView.DataSource? = null
    /**
     * onCreate reads delegate with !! to bind view callbacks, so it must be non-null there. Later
     * calls use ?. and are skipped while it is null.
     */
    override var delegate: CreateOrEditPostView.Delegate? = null

    /**
     * Decides in updateUI whether the finish menu item is enabled.
     */
    private val canFinish: Boolean
        get() = dataSource!!.canFinish()

    /**
     * The three can-select flags are read only by updateBottomToolbar to enable or disable its
     * three buttons.
     */
    private val canSelectGivingAction: Boolean
        get() = dataSource!!.canSelectGivingAction()

    private val canSelectMedia: Boolean
        get() = dataSource!!.canSelectMedia()

    private val canSelectPdf: Boolean
        get() = dataSource!!.canSelectPdf()

    // Data

    private val contentType: PostContentType
        get() = dataSource!!.contentType()

    private val group: Group?
        get() = dataSource!!.group()

    private val groups: List<Group>
        get() = dataSource!!.groups()

    private val imagesOrVideos: List<ImageOrVideo>
        get() = dataSource!!.imagesOrVideos()

    /**
     * Passed to PdfView only for a local PDF. An uploaded pdf() is shown without it.
     */
    private val maxPdfSize: Long
        get() = dataSource!!.maxPdfSize()

    private val message: String?
        get() = dataSource!!.message()

    /**
     * Used only to choose the toolbar title in onCreate, and only when not editing.
     */
    private val postStyle: CreateOrEditPostView.PostStyle
        get() = dataSource!!.postStyle()

    /**
     * The response and the state are always passed to LinkPreviewView together, in one call.
     */
    private val webLinkPreviewResponse: LinkPreviewResponse?
        get() = dataSource!!.linkPreviewResponse()

    private val webLinkPreviewState: LinkPreviewState
        get() = dataSource!!.linkPreviewState()

    /**
     * Besides the title, this disables the group button in updateUI, so the group cannot be
     * changed while editing.
     */
    private val isEditing: Boolean
        get() = dataSource!!.isEditing()

    /**
     * Built on first access, which is the delegate assignment in onCreate. At that moment both
     * dataSource and delegate must already be non-null.
     */
    private val selectGroupListView: SelectGroupListView by lazy {
        SelectGroupListView(this).apply {
            // Bound references capture the dataSource and delegate objects present at creation.
            // Assigning new ones later does not change what this list calls.
            fileUrl = dataSource!!::fileUrl
            onGroupSelected = this@CreateOrEditPostViewImpl.delegate!!::onGroupSelected
        }
    }

    // Views

    private var finishMenuItem: MenuItem? = null

    /**
     * Returns the bottom toolbar as the anchor view for snack bars.
     */
    override fun getSnackBarAnchor(): View {
        return findViewById(R.id.createOrEditPostBottomToolbar)
    }

    /**
     * Reading this also creates the lazy group list if it does not exist yet.
     */
    override val isSelectGroupVisible: Boolean
        get() = selectGroupListView.visibility == View.VISIBLE

    /**
     * The keyboard is hidden before the modal pop transition, so it is not left open over the
     * previous page.
     */
    override fun navigateBack() {

        // Hide keyboard

        hideKeyboard()

        // Navigate back to previous page

        finish(ModalPopActivityTransition)
    }

    override fun hideSelectGroup() {
        selectGroupListView.hide()
    }

    /**
     * The handler is handed to startActivity together with the push transition for the gallery
     * page.
     */
    override fun navigateToFullscreenMediaGalleryPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(FullscreenMediaGalleryViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val selectGivingActionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onGivingActionResult(it)
    }

    /**
     * The push transition is applied right after launch so the picker opens modally. Its result
     * comes back through onGivingActionResult.
     */
    override fun navigateToSelectGivingActionPage() {
        val intent = Intent(this, SelectGivingActionViewImpl::class.java)
        selectGivingActionLauncher.launch(intent)
        overridePendingTransition(ModalPushActivityTransition)
    }

    /**
     * super is not called, so the system never closes the screen by itself. Closing is left to
     * delegate, for example through navigateBack.
     */
    override fun onBackPressed() {
        delegate?.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Initialise toolbar

        val closeItemResId = R.drawable.ic_close
        // Editing wins over style, so editing a post with charities shows the edit title, not the
        // share-charities title.
        val title = when {
            isEditing -> getString(R.string.edit_post)
            postStyle == CreateOrEditPostView.PostStyle.WITH_CHARITIES -> getString(R.string.share_charities)
            postStyle == CreateOrEditPostView.PostStyle.WITH_FUNDRAISER -> getString(R.string.share_fundraiser)
            else -> getString(R.string.new_post)
        }

        initialiseToolbar(closeItemResId, title)

        // Initialise UI

        useFullscreen = true

        // Initialise groups

        selectGroupListView.delegate = this
        // The group list is added to the content view as an overlay above the layout. It stays
        // hidden until showSelectGroup runs.
        contentView.addView(selectGroupListView)

        // Workaround to ensure that the editext is always displayed above the keyboard

        AndroidBug5497Workaround.assistActivity(this)

        // Post

        findViewById<SelectGroupButtonView>(R.id.createOrEditPostSelectGroupButtonView).setOnClickListener(::selectGroupButtonClicked)
        // Every text change goes to delegate.onMessageChanged. The field takes focus and opens the
        // keyboard as soon as the screen is created.
        findViewById<BetterEditText>(R.id.createOrEditPostMessageTextField).apply {
            onTextChangedListener = delegate!!::onMessageChanged
            isLinkifyEnabled = true
            canClickLinks = false
            requestFocusAndShowKeyboard()
        }
        findViewById<LinkPreviewView>(R.id.createOrEditPostWebLinkPreview).apply {
            onLinkPreviewButtonClicked = delegate!!::onLinkPreviewButtonClicked
            onDeleteWebLinkPreviewButtonClicked = delegate!!::onDeleteLinkPreviewButtonClicked
        }
        findViewById<PdfView>(R.id.createOrEditPostPdfView).apply {
            onPdfButtonClicked = delegate!!::onPdfButtonClicked
            onDeletePdfButtonClicked = delegate!!::onDeletePdfButtonClicked
        }
        findViewById<ImageAndVideoView>(R.id.createOrEditPostImageOrVideoView).apply {
            onImageOrVideoButtonClicked = delegate!!::onImageOrVideoButtonClicked
            onDeleteImageOrVideoButtonClicked = delegate!!::onDeleteImageOrVideoButtonClicked
            // This lambda uses ?., so delegate is looked up at click time, unlike the bound
            // references around it, which capture delegate now.
            onShowMoreImagesOrVideosButtonClicked = { delegate?.onShowMoreMediaButtonClicked() }
        }
        // The charities view and the fundraiser view share one delete callback on the delegate.
        findViewById<GivingCharitiesView>(R.id.createOrEditPostGivingCharitiesView).onDeleteButtonClicked = delegate!!::onDeleteGivingViewButtonClicked
        findViewById<GivingFundraiserView>(R.id.createOrEditPostGivingFundraiserView).onDeleteButtonClicked = delegate!!::onDeleteGivingViewButtonClicked
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectGivingActionButton).setOnClickListener(::selectGivingActionButtonClicked)
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectPdfButton).setOnClickListener(::selectPdfButtonClicked)
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectMediaButton).setOnClickListener(::chooseMediaButtonClicked)
        // Tapping the empty area under the content puts the cursor back in the message field.
        findViewById<View>(R.id.createOrEditPostRemainingSpaceView).setOnClickListener(::focusMessageField)
        findViewById<SharedPostView>(R.id.createOrEditPostSharedPostView).onDeleteButtonClicked = delegate!!::onDeleteSharedPostButtonClicked
        findViewById<SharedGroupView>(R.id.createOrEditPostSharedGroupView).onDeleteButtonClicked = delegate!!::onDeleteSharedGroupButtonClicked
        findViewById<SharedDiscoverGroupsView>(R.id.createOrEditSharedDiscoverGroupsView).onDeleteButtonClicked = delegate!!::onDeleteSharedDiscoverGroupsButtonClicked

        // Offset the content by the status bar height

        doOnLayout {
            // Runs after layout. One height value both sizes the spacer view and sets the
            // container's top margin.
            val statusBarHeight = statusBarHeight
            findViewById<View>(R.id.createOrEditPostStatusBarView).layoutHeight = statusBarHeight
            findViewById<ConstraintLayout>(R.id.createOrEditPostContainer).setMarginTop(statusBarHeight)
        }

        // Update UI

        updateUI(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate menu

        menuInflater.inflate(R.menu.create_or_edit_post, menu)

        // finishMenuItem stays null until this point, so the earlier updateUI in onCreate skips
        // the menu. The call below sets its enabled state.
        finishMenuItem = menu.findItem(R.id.finishMenuItem)

        // Update menu items

        updateUI(false)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Both cases report to delegate and then fall through to super, whose result is returned.
        when (item.itemId) {

            // Back

            android.R.id.home -> {
                delegate?.onBackButtonClicked()
            }

            // Finish

            R.id.finishMenuItem -> {
                // The keyboard is hidden before the delegate acts on finish, which may close this
                // screen.
                hideKeyboard()
                delegate?.onFinishButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Picker results delivered to this activity are passed to the delegate unchanged.
     */
    override fun onPdfSelected(localPdf: LocalPdf) {
        delegate?.onLocalPdfSelected(localPdf)
    }

    /**
     * The list of picked images or videos is forwarded unchanged.
     */
    override fun onPicturesOrVideosSelected(localImagesOrVideos: List<LocalImageOrVideo>) {
        delegate?.onLocalVideosOrImagesSelected(localImagesOrVideos)
    }

    // Navigation

    private fun onGivingActionResult(result: ActivityResult) {
        // A missing result intent or a missing extra, as on cancel, ends here with nothing sent to
        // the delegate.
        val json = result.data?.getStringExtra("selectedGivingAction") ?: return
        // Bad JSON is logged and treated as null, so a parse error never reaches the delegate.
        val givingAction = try {
            moshi.adapter(GivingAction::class.java).fromJson(json)
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
        // Also covers JSON that parses to null.
        if (givingAction == null) return
        delegate?.onGivingActionSelected(givingAction)
    }

    // Select group

    override fun showSelectGroup() {

        // Hide keyboard

        hideKeyboard()

        // Show the group list after a short delay
        contentView.postDelayed({
            // The 100 ms delay gives the keyboard time to close. The list opens from the group
            // button at the last touch position.
            selectGroupListView.show(findViewById<SelectGroupButtonView>(R.id.createOrEditPostSelectGroupButtonView), lastTouchDownPosition)
        }, 100)
    }

    // Update UI

    override fun updateUI(animated: Boolean) {
        // Only animated updates run a transition.
        if (animated) {
            // The message field and content container are excluded so they change without
            // animation.
            val transition = ParallelAutoTransition().excludeTarget(findViewById<BetterEditText>(R.id.createOrEditPostMessageTextField), true).excludeTarget(findViewById<FrameLayout>(R.id.createOrEditPostContentContainer), true)
            beginDelayedTransition(transition)
        }

        // Stays unset until the menu has been created.
        finishMenuItem?.isEnabled = canFinish
        selectGroupListView.groups = groups
        // group may be null. The button is updated with whatever dataSource returns.
        findViewById<SelectGroupButtonView>(R.id.createOrEditPostSelectGroupButtonView).updateWith(group, dataSource!!::fileUrl)
        findViewById<SelectGroupButtonView>(R.id.createOrEditPostSelectGroupButtonView).isEnabled = !isEditing
        findViewById<ImageAndVideoView>(R.id.createOrEditPostImageOrVideoView).apply {
            // The media view is cleared before new items are set, so items from the previous state
            // do not stay.
            prepareForReuse()
            setImagesAndVideos(imagesOrVideos, dataSource!!::fileUrl, true)
        }
        findViewById<LinkPreviewView>(R.id.createOrEditPostWebLinkPreview).setStateAndResponse(webLinkPreviewState, webLinkPreviewResponse)
        // The message text is replaced on every update.
        findViewById<BetterEditText>(R.id.createOrEditPostMessageTextField).setText(message)

        // Optional views
        updatePdfView()
        // The giving, shared and PDF sections each set their own visibility on every call.
        updateCharitiesView()
        updateFundraiserView()
        updateSharedPostView()
        updateSharedGroupView()
        updateSharedDiscoverGroupsView()
        updateBottomToolbar()
    }

    private fun updateBottomToolbar() {
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectGivingActionButton).isEnabled = canSelectGivingAction
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectPdfButton).isEnabled = canSelectPdf
        findViewById<AppCompatImageButton>(R.id.createOrEditPostSelectMediaButton).isEnabled = canSelectMedia
    }

    /**
     * Charities and fundraiser are exclusive: a GIVING post with no fundraiser shows charities
     * here.
     */
    private fun updateCharitiesView() {
        val fundraiser = dataSource!!.fundraiser()
        findViewById<GivingCharitiesView>(R.id.createOrEditPostGivingCharitiesView).visibility = when (contentType == PostContentType.GIVING && fundraiser == null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    private fun updateFundraiserView() {
        val fundraiser = dataSource!!.fundraiser()
        // For example, GIVING with a fundraiser shows this view and hides the charities view.
        findViewById<GivingFundraiserView>(R.id.createOrEditPostGivingFundraiserView).visibility = when (contentType == PostContentType.GIVING && fundraiser != null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // Fills the view whenever a fundraiser exists, even when the content type hides the view.
        if (fundraiser != null) {
            findViewById<GivingFundraiserView>(R.id.createOrEditPostGivingFundraiserView).updateWith(fundraiser, dataSource!!::fileUrl)
        }
    }

    private fun updatePdfView() {
        val localPdf = dataSource!!.localPdf()
        val pdf = dataSource!!.pdf()

        // Shown when either a local or an uploaded PDF is present.
        findViewById<PdfView>(R.id.createOrEditPostPdfView).visibility = when (localPdf != null || pdf != null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // A local PDF wins over an uploaded one when both exist.
        if (localPdf != null) {
            findViewById<PdfView>(R.id.createOrEditPostPdfView).setLocalPdf(localPdf, maxPdfSize)
        } else if (pdf != null) {
            findViewById<PdfView>(R.id.createOrEditPostPdfView).setPdf(pdf, dataSource!!::fileUrl, false)
        }
    }

    private fun updateSharedPostView() {
        val sharedPost = dataSource!!.sharedPost()
        val sharedPostId = dataSource!!.sharedPostId()
        // Visibility follows the id only, so the view shows even while sharedPost is still null.
        findViewById<SharedPostView>(R.id.createOrEditPostSharedPostView).visibility = when (sharedPostId != null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        if (sharedPostId != null) {
            findViewById<SharedPostView>(R.id.createOrEditPostSharedPostView).updateWith(dataSource!!.church(), sharedPost, dataSource!!::fileUrl, true, false, true)
        }
    }

    private fun updateSharedGroupView() {
        val sharedGroup = dataSource!!.sharedGroup()
        val sharedGroupId = dataSource!!.sharedGroupId()
        // Same rule as the shared post: the id alone decides visibility, and the view is filled
        // with a possibly null group.
        findViewById<SharedGroupView>(R.id.createOrEditPostSharedGroupView).visibility = when (sharedGroupId != null) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        if (sharedGroupId != null) {
            findViewById<SharedGroupView>(R.id.createOrEditPostSharedGroupView).updateWith(sharedGroup, dataSource!!::fileUrl, true)
        }
    }
    private fun updateSharedDiscoverGroupsView() {
        // Visibility depends only on the content type. No data is bound to this view.
        findViewById<SharedDiscoverGroupsView>(R.id.createOrEditSharedDiscoverGroupsView).visibility = when (contentType == PostContentType.DISCOVER_GROUPS) {
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * The view parameter is there only so the method matches the click listener signature for the
     * method reference.
     */
    private fun focusMessageField(view: View) {
        val messageTextField = findViewById<BetterEditText>(R.id.createOrEditPostMessageTextField)

        messageTextField.requestFocusAndShowKeyboard()
    }

    /**
     * Button handlers
     */

    private fun selectGroupButtonClicked(view: View) {
        // Each button handler only forwards the click to the delegate, and does nothing while
        // delegate is null.
        delegate?.onSelectGroupButtonClicked()
    }

    private fun chooseMediaButtonClicked(view: View) {
        // The delegate decides whether and how the media picker opens.
        delegate?.onChooseMediaButtonClicked()
    }

    private fun selectPdfButtonClicked(view: View) {
        // The delegate handles PDF picking. The result comes back through onPdfSelected.
        delegate?.onSelectPdfButtonClicked()
    }

    private fun selectGivingActionButtonClicked(view: View) {
        // The delegate usually answers with navigateToSelectGivingActionPage.
        delegate?.onSelectGivingActionButtonClicked()
    }
}

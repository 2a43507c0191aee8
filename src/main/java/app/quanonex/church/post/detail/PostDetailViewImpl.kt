/*
 * Android activity that shows a single post, its comments and a comment composer. All state is
 * read on demand from `dataSource`, and every user action is forwarded to `delegate`, which
 * answers by calling back into the `PostDetailView` methods here. `updateUI` is the central render
 * pass: it toggles menu items and loading views, then redraws the toolbar, the post content, the
 * comment list and the composer in that order. The activity also serves as the comment list's
 * `EasyRecyclerView` data source and delegate, binding each row from the current `comments` list.
 * It suspends callers on confirmation dialogs until the user answers.
 */
package app.quanonex.church.post.detail

import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnNextLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.clearFocusAndHideKeyboard
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.setPaddingBottom
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.datetime.isToday
import app.quanonex.church.common.extension.datetime.isYesterday
import app.quanonex.church.common.extension.datetime.toDateTime
import app.quanonex.church.common.extension.datetime.toShortStyleString
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.GivingCharitiesView
import app.quanonex.church.common.ui.GivingFundraiserView
import app.quanonex.church.common.ui.PopupMenus
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.common.ui.media.PdfView
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.share.ShareSheet
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import app.quanonex.church.common.ui.widget.BetterScrollView
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.feed.detail.FeedDetailViewImpl
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.linkpreview.LinkPreviewView
import app.quanonex.church.model.Church
import app.quanonex.church.model.Comment
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostContentType
import app.quanonex.church.model.PostType
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.creatorName
import app.quanonex.church.model.hasCharities
import app.quanonex.church.model.hasImagesAndVideos
import app.quanonex.church.model.hasSharedGroup
import app.quanonex.church.model.hasSharedPost
import app.quanonex.church.model.imagesAndVideos
import app.quanonex.church.model.isEdited
import app.quanonex.church.model.message
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.model.toWebLinkPreviewResponse
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.post.PostActionsView
import app.quanonex.church.post.SharedDiscoverGroupsView
import app.quanonex.church.post.SharedGroupView
import app.quanonex.church.post.SharedPostView
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.reportugc.ReportUGCViewImpl
import app.quanonex.church.user.detail.UserDetailViewImpl

import com.google.android.material.textview.MaterialTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.joda.time.DateTime

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Acts as both the `PostDetailView` seen by its controller and the data source and delegate of the
 * comments recycler view, so row counts, view types and bindings all come from the `comments`
 * getter.
 */
class PostDetailViewImpl : DonkeyBaseActivity(R.layout.view_post_detail), PostDetailView,
    EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Must be assigned before `onCreate` runs, because `onCreate` reads `isKeyboardVisible` from
     * it and an unset `lateinit` throws on first access.
     */
    override lateinit var dataSource: PostDetailView.DataSource

    /**
     * Must also be set before `onCreate`, since the listeners wired there call it and the menu and
     * back handlers forward to it.
     */
    override lateinit var delegate: PostDetailView.Delegate

    /**
     * Stays null until `onCreateOptionsMenu` runs, so the null-safe visibility updates in
     * `updateUI` do nothing before the menu exists.
     */
    private var reportMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null

    /**
     * These getters cache nothing and query `dataSource` on every access, so each render pass sees
     * the current state.
     */
    private val canCreateOrEditComment: Boolean get() {
        return dataSource.canCreateOrEditComment()
    }
    private val canEditOrDeletePost: Boolean get() {
        return dataSource.canEditOrDeletePost()
    }
    private val canReportUGC: Boolean get() {
        return dataSource.canReportUGC()
    }
    private val church: Church get() {
        return dataSource.church()
    }
    private val commentMessage: String get() {
        return dataSource.commentMessage()
    }
    private val comments: List<Comment> get() {
        return dataSource.comments()
    }
    private val hasComments: Boolean get() {
        return comments.isNotEmpty()
    }
    private val post: Post? get() {
        return dataSource.post()
    }
    private val isCreatingOrUpdatingComment: Boolean get() {
        return dataSource.isCreatingOrUpdatingComment()
    }
    private val isDeletingPost: Boolean get() {
        return dataSource.isDeletingPost()
    }
    private val isEditingComment: Boolean get() {
        return dataSource.isEditingComment()
    }
    private val isLoading: Boolean get() {
        return dataSource.isLoading()
    }
    private val isLoadingComments: Boolean get() {
        return dataSource.isLoadingComments()
    }
    /**
     * Built on the first share only. The file-URL resolver returns null for a null key and passes
     * any other key to `dataSource.fileUrl`.
     */
    private val shareSheet by lazy {
        val sheet = ShareSheet(this)
        sheet.setFileUrl { key -> key?.let(this.dataSource::fileUrl) }
        sheet
    }

    /**
     * Set by any move inside the comment container and cleared on finger up, so that a drag is not
     * treated as a tap that focuses the comment field.
     */
    private var hasScrolledInEditCommentContainer: Boolean = false

    /**
     * The comments spinner shows only while comments load and the whole page is not loading, and
     * the post actions stay hidden during the full load. Swipe refresh is only ever turned off
     * here, never started: if it is already refreshing, it stays on only while comments are
     * loading and at least one exists. For example, a finished load sets `isLoadingComments`
     * false, which stops the spinner. With an empty list it stops at once and the inline indicator
     * shows instead. A null post returns before the actions view and the list are refreshed.
     */
    private fun updateCommentsSection() {
        findViewById<ProgressBar>(R.id.commentsActivityIndicator).isVisible = isLoadingComments && !isLoading
        findViewById<PostActionsView>(R.id.postDetailActionsView).isVisible = !isLoading
        if (findViewById<SwipeRefreshLayout>(R.id.commentsSwipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.commentsSwipeRefreshLayout).isRefreshing = isLoadingComments && hasComments
        }
        val post = post ?: return
        findViewById<PostActionsView>(R.id.postDetailActionsView).updateWith(post)
        findViewById<EasyRecyclerView>(R.id.commentsRecyclerView).notifyDataSetChanged()
    }

    /**
     * A time today becomes `today_at` with the local short time, a time yesterday becomes
     * `yesterday_at`, and anything older uses the short-style date and time string.
     */
    private fun DateTime.toPostedAtString(): String {
        return when {
            isToday -> getString(R.string.today_at, toLocalTime().toShortStyleString(this@PostDetailViewImpl))
            isYesterday -> getString(R.string.yesterday_at, toLocalTime().toShortStyleString(this@PostDetailViewImpl))
            else -> toShortStyleString(this@PostDetailViewImpl)
        }
    }

    /**
     * Long-pressing a comment does nothing when the user can neither edit it nor report content.
     */
    private fun showCommentPopupMenuIfPossible(comment: Comment) {
        if (!comment.canEdit && !canReportUGC) {
            return
        }

        // A comment the user can edit gets the edit and delete menu; any other gets the report menu.
        PopupMenus.popupMenu(
            activity = this,
            menuResId = if (comment.canEdit) R.menu.comment_creator else R.menu.menu_report_comment,
            position = lastTouchDownPosition,
            onMenuItemClick = { menuItem ->
                when (menuItem.itemId) {
                    // Reporting goes through the same delegate path as the report item in the
                    // options menu.
                    R.id.postDetailReportCommentMenuItem -> delegate.onReportUGCButtonClicked()
                    // The focus request is launched on `Dispatchers.Main`, which dispatches
                    // instead of running inline, so the delegate's edit call below normally runs
                    // before the keyboard request.
                    R.id.editCommentMenuItem -> {
                        launch(Dispatchers.Main) {
                            findViewById<BetterEditText>(R.id.commentEditText).requestFocusAndShowKeyboard()
                        }
                        delegate.onEditCommentClicked(comment)
                    }
                    R.id.deleteCommentMenuItem -> delegate.onDeleteCommentClicked(comment)
                }
            }
        ).show()
    }

    /**
     * Suspends the caller until a dialog button is pressed, resuming with true for remove and
     * false for cancel. The dialog is built inside `onUiThread`, so callers need not be on the
     * main thread.
     */
    private suspend fun showConfirmDeleteCommentDialog(): Boolean = suspendCoroutine { continuation ->
        onUiThread {
            Dialogs.confirmation(
                context = this,
                title = getString(R.string.are_you_sure),
                message = getString(R.string.remove_comment_message),
                negativeText = getString(R.string.cancel),
                positiveText = getString(R.string.remove_comment),
                onPositive = { continuation.resume(true) },
                onNegative = { continuation.resume(false) }
            ).show()
        }
    }

    /**
     * Same suspend-until-answered pattern as the comment dialog, with the post-removal texts.
     */
    private suspend fun showConfirmDeletePostDialog(): Boolean = suspendCoroutine { continuation ->
        onUiThread {
            Dialogs.confirmation(
                context = this,
                title = getString(R.string.are_you_sure),
                message = getString(R.string.remove_post_message),
                negativeText = getString(R.string.cancel),
                positiveText = getString(R.string.remove_post),
                onPositive = { continuation.resume(true) },
                onNegative = { continuation.resume(false) }
            ).show()
        }
    }

    /**
     * Does nothing unless both the group and the post are available.
     */
    private fun showShareSheet() {
        val group = dataSource.group() ?: return
        val post = dataSource.post() ?: return

        // A restricted group or a post without `creatorId` gets the `from` text, a space and the
        // group name. Otherwise the `from_from` format is filled with the creator name and the
        // group name.
        val description = if (group.isRestricted || post.creatorId == null) {
            getString(R.string.from) + " " + group.name
        } else {
            getString(R.string.from_from, post.creatorName(this), group.name)
        }

        shareSheet.setDescription(description)

        // A post that already shares another post offers no groups to share into, so only the
        // share URL is available for it.
        shareSheet.setGroups(
            if (post.hasSharedPost) {
                emptyList()
            } else {
                dataSource.groupsWithPermissionToCreatePosts()
            }
        )
        shareSheet.setShareUrl(dataSource.sharePostUrl(post))
        // The callback captures this exact post, so picking a group shares the post that was open
        // when the sheet was shown.
        shareSheet.setOnShareInGroupSelected { groupToShareIn -> delegate.onSharePostInGroupClicked(groupToShareIn, post) }

        shareSheet.show()
    }

    /**
     * Thin wrapper so the controller can await the comment dialog through the view interface.
     */
    override suspend fun confirmDeleteComment(): Boolean {
        return showConfirmDeleteCommentDialog()
    }

    /**
     * Returns true only when the user chooses to remove the post.
     */
    override suspend fun confirmDeletePost(): Boolean {
        return showConfirmDeletePostDialog()
    }

    /**
     * Returns null when the extra is absent, null, unparseable or parses to null. Parse exceptions
     * are printed, not thrown. The return inside the lambdas leaves the whole getter with the parsed
     * value.
     */
    override val groupNotificationPayload: GroupNotificationPayload? get() {
        return this.intent?.extras?.let {
            if (it.containsKey("EXTRA_GROUP")) {
                it.getString("EXTRA_GROUP", null)?.let { json ->
                    try {
                        return moshi.adapter(GroupNotificationPayload::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            null
        }
    }

    /**
     * Reads the `EXTRA_POST` JSON extra the same way the group payload getter reads `EXTRA_GROUP`.
     */
    override val postNotificationPayload: PostNotificationPayload? get() {
        return this.intent?.extras?.let {
            if (it.containsKey("EXTRA_POST")) {
                it.getString("EXTRA_POST", null)?.let { json ->
                    try {
                        return moshi.adapter(PostNotificationPayload::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            null
        }
    }

    /**
     * Same parsing path for the `EXTRA_COMMENT` extra into a `CommentNotificationPayload`.
     */
    override val commentNotificationPayload: CommentNotificationPayload? get() {
        return this.intent?.extras?.let {
            if (it.containsKey("EXTRA_COMMENT")) {
                it.getString("EXTRA_COMMENT", null)?.let { json ->
                    try {
                        return moshi.adapter(CommentNotificationPayload::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            null
        }
    }

    /**
     * Anchors snackbars to the bottom toolbar so they appear above the comment composer.
     */
    override fun getSnackBarAnchor(): View? {
        return findViewById<ConstraintLayout>(R.id.bottomToolbar)
    }

    /**
     * Hides the keyboard before finishing. `PopActivityTransition` is passed only when
     * `shouldFinishAffinity` is true, and null otherwise.
     */
    override fun navigateBack(shouldFinishAffinity: Boolean) {
        hideKeyboard()
        finish(
            transition = if (shouldFinishAffinity) PopActivityTransition else null
        )
    }

    /**
     * Scrolls so that the first comments divider reaches the top of the scroll view. When
     * `shouldSmoothScroll` is true, it also focuses the comment field and opens the keyboard.
     */
    override fun navigateToCommentsSections(shouldSmoothScroll: Boolean) {
        onUiThread {
            findViewById<BetterNestedScrollView>(R.id.postDetailNestedScrollView).smoothScrollTo(0, findViewById<View>(
                R.id.postDetailCommentsDivider1).y.toInt())
            if (shouldSmoothScroll) {
                findViewById<BetterEditText>(R.id.commentEditText).requestFocusAndShowKeyboard()
            }
        }
    }

    /**
     * Each navigation passes `controllerPreparationHandler` through to `startActivity` and uses
     * `ModalPushActivityTransition`, except opening another post detail, which uses
     * `PushActivityTransition`.
     */
    override fun navigateToCreateOrEditPostPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(CreateOrEditPostViewImpl::class, controllerPreparationHandler, transition = ModalPushActivityTransition)
    }

    override fun navigateToDiscoverGroupsButtonPage() {
        startActivity(DiscoverViewImpl::class, transition = ModalPushActivityTransition)
    }

    override fun navigateToFeedDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(FeedDetailViewImpl::class, controllerPreparationHandler, transition = ModalPushActivityTransition)
    }

    override fun navigateToFullscreenMediaGalleryPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(FullscreenMediaGalleryViewImpl::class, controllerPreparationHandler, transition = ModalPushActivityTransition)
    }

    override fun navigateToGroupDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(GroupDetailViewImpl::class, controllerPreparationHandler, transition = ModalPushActivityTransition)
    }

    /**
     * Opens a new instance of this same activity type for another post.
     */
    override fun navigateToPostDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(PostDetailViewImpl::class, controllerPreparationHandler, transition = PushActivityTransition)
    }

    override fun navigateToReportUGCPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ReportUGCViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToUserDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(UserDetailViewImpl::class, controllerPreparationHandler, transition = ModalPushActivityTransition)
    }

    /**
     * All three PDF download callbacks redraw the whole post content through `updatePostContent`,
     * which also moves the work onto the UI thread.
     */
    override fun notifyDownloadPdfCompleted(remotePdf: RemotePdf) {
        updatePostContent()
    }

    override fun notifyDownloadPdfFailed(remotePdf: RemotePdf, exception: Exception) {
        updatePostContent()
    }

    override fun notifyDownloadPdfProgressUpdated(remotePdf: RemotePdf) {
        updatePostContent()
    }

    /**
     * The `section` argument is ignored, so the row count is always the full number of comments.
     */
    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return comments.size
    }

    /**
     * Back handling is left entirely to the delegate; `super` is not called, so the activity does
     * not finish on its own here.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    /**
     * Wires every widget callback to the delegate once, then renders the first state without
     * animation. The options menu may not exist yet at that point, so it gets its own render
     * later.
     */
    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(R.drawable.ic_arrow_back)

        // The initial keyboard state follows the data source, so a screen opened to write a
        // comment starts with the keyboard up.
        window.setSoftInputMode(if (this.dataSource.isKeyboardVisible()) {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        })

        findViewById<ThumbnailView>(R.id.creatorThumbnailView).setOnClickListener { delegate.onCreatorInfoClicked() }
        findViewById<MaterialTextView>(R.id.creatorTextView).setOnClickListener { delegate.onCreatorInfoClicked() }
        findViewById<MaterialTextView>(R.id.groupNameTextView).setOnClickListener { delegate.onGroupNameClicked() }

        // Set up post
        findViewById<BetterTextView>(R.id.postDetailMessageTextView).isLinkifyEnabled = true
        // Lets links found in the post message be tapped, not just displayed.
        findViewById<BetterTextView>(R.id.postDetailMessageTextView).canClickLinks = true
        findViewById<ImageAndVideoView>(R.id.postDetailImageAndVideoView)
            .onImageOrVideoButtonClicked = delegate::onMediaButtonClicked
        findViewById<ImageAndVideoView>(R.id.postDetailImageAndVideoView)
            .onShowMoreImagesOrVideosButtonClicked = delegate::onShowMoreMediaButtonClicked
        findViewById<PdfView>(R.id.postDetailPdfView)
            .onPdfButtonClicked = delegate::onMediaButtonClicked
        findViewById<LinkPreviewView>(R.id.postDetailWebLinkPreview)
            .onLinkPreviewButtonClicked = delegate::onWebLinkPreviewButtonClicked
        findViewById<GivingCharitiesView>(R.id.postDetailGivingCharitiesView)
            .onGiveButtonClicked = delegate::onGiveToCharitiesButtonClicked
        findViewById<GivingFundraiserView>(R.id.postDetailGivingFundraiserView)
            .onGiveButtonClicked = delegate::onGiveToFundraiserButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onCreatorInfoClicked = delegate::onSharePostCreatorInfoClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onNavigateToGroupClicked = delegate::onSharePostGroupNameClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onImageOrVideoButtonClicked = delegate::onMediaButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onShowMoreImagesOrVideosButtonClicked = delegate::onShowMoreMediaButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onPdfButtonClicked = delegate::onMediaButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onLinkPreviewButtonClicked = delegate::onWebLinkPreviewButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onGiveToCharitiesButtonClicked = delegate::onGiveToCharitiesButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onGiveToFundraiserButtonClicked = delegate::onGiveToFundraiserButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onShowOriginalPostButtonClicked = delegate::onShowOriginalPostButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onSharedGroupButtonClicked = delegate::onSharedGroupButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onSharedGroupActionButtonClicked = delegate::onSharedGroupActionButtonClicked
        findViewById<SharedPostView>(R.id.postDetailSharedPostView)
            .onSharedDiscoverGroupsButtonClicked = delegate::onSharedDiscoverGroupsButtonClicked
        findViewById<SharedGroupView>(R.id.postDetailSharedGroupView)
            .onButtonClicked = delegate::onSharedGroupButtonClicked
        findViewById<SharedGroupView>(R.id.postDetailSharedGroupView)
            .onActionButtonClicked = delegate::onSharedGroupActionButtonClicked
        // The discover-groups card is display-only here; only its action button forwards to the
        // delegate.
        findViewById<SharedDiscoverGroupsView>(R.id.postDetailSharedDiscoverGroupsView).isEditable = false
        findViewById<SharedDiscoverGroupsView>(R.id.postDetailSharedDiscoverGroupsView)
            .onActionButtonClicked = delegate::onSharedDiscoverGroupsButtonClicked

        // Set up post actions
        findViewById<PostActionsView>(R.id.postDetailActionsView).onCreateCommentButtonClicked = {
            findViewById<BetterEditText>(R.id.commentEditText).requestFocusAndShowKeyboard()
        }
        // Scrolls to the same divider position that `navigateToCommentsSections` uses, but leaves
        // the keyboard alone.
        findViewById<PostActionsView>(R.id.postDetailActionsView).onCommentsButtonClicked = {
            findViewById<BetterNestedScrollView>(R.id.postDetailNestedScrollView).smoothScrollTo(0, findViewById<View>(
                R.id.postDetailCommentsDivider1).y.toInt())
        }
        // Sharing is handled locally by the share sheet; the delegate is only involved once a
        // group is picked.
        findViewById<PostActionsView>(R.id.postDetailActionsView).onShareButtonClicked = {
            showShareSheet()
        }

        findViewById<SwipeRefreshLayout>(R.id.commentsSwipeRefreshLayout).setColorSchemeColors(color(R.color.churchSpecificColor))
        // Pull-to-refresh only notifies the delegate; `updateCommentsSection` later turns the
        // spinner off.
        findViewById<SwipeRefreshLayout>(R.id.commentsSwipeRefreshLayout).setOnRefreshListener {
            delegate.onRefresh()
        }
        // Change animations are disabled on the list, which is fully reloaded on every
        // `updateCommentsSection`.
        findViewById<EasyRecyclerView>(R.id.commentsRecyclerView).isChangeAnimationEnabled = false
        findViewById<EasyRecyclerView>(R.id.commentsRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.commentsRecyclerView).delegate = this

        // Set up comment container
        findViewById<AppCompatImageButton>(R.id.cancelEditCommentButton).setOnClickListener {
            // Leaving edit mode is decided by the delegate; the next `updateUI` then hides the
            // edit label and this button.
            delegate.onCancelEditCommentClicked()
        }
        // A tap without scrolling focuses the comment field
        findViewById<BetterScrollView>(R.id.commentEditTextContainer).setOnTouchListener { view, event ->
            when (event.action) {
                // Any movement marks the gesture as a scroll, so lifting the finger afterwards
                // will not focus the field.
                MotionEvent.ACTION_MOVE -> hasScrolledInEditCommentContainer = true
                // On lift, a gesture with no movement focuses the comment field. `performClick` is
                // called for accessibility, and the flag is reset for the next gesture.
                MotionEvent.ACTION_UP -> {
                    if (!hasScrolledInEditCommentContainer) {
                        findViewById<BetterEditText>(R.id.commentEditText).requestFocusAndShowKeyboard()
                    }
                    view.performClick()
                    hasScrolledInEditCommentContainer = false
                }
            }
            // Returning false leaves the event unconsumed, so the scroll view still scrolls the
            // container.
            return@setOnTouchListener false
        }
        // Every edit is pushed to the delegate, which owns the comment text that
        // `updateCreateOrEditCommentView` writes back.
        findViewById<BetterEditText>(R.id.commentEditText).onTextChangedListener = { text ->
            delegate.onCommentMessageChanged(text)
        }
        findViewById<BetterEditText>(R.id.commentEditText).isLinkifyEnabled = true
        // Sends first, then clears focus and hides the keyboard.
        findViewById<AppCompatImageButton>(R.id.createCommentButton).setOnClickListener {
            delegate.onCreateOrEditCommentButtonClicked()
            findViewById<BetterEditText>(R.id.commentEditText).clearFocusAndHideKeyboard()
        }

        // Render
        updateUI(animated = false)
    }

    /**
     * Keeps references to the three post menu items so `updateUI` can toggle them, then renders
     * again so their visibility applies right after inflation.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_post_detail, menu)
        reportMenuItem = menu.findItem(R.id.postDetailReportUGCMenuItem)
        editMenuItem = menu.findItem(R.id.postDetailEditPostMenuItem)
        deleteMenuItem = menu.findItem(R.id.postDetailDeletePostMenuItem)
        updateUI(animated = false)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each recognised item only notifies the delegate. The result of `super` is returned in every
     * case, including for the home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.delegate.onBackButtonClicked()
            }

            R.id.postDetailEditPostMenuItem -> {
                this.delegate.onEditPostButtonClicked()
            }

            R.id.postDetailDeletePostMenuItem -> {
                this.delegate.onDeletePostButtonClicked()
            }

            R.id.postDetailReportUGCMenuItem -> {
                this.delegate.onReportUGCButtonClicked()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the keyboard whenever the screen loses the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Tapping a row does nothing; comment interaction goes through the view holder's creator and
     * long-click callbacks.
     */
    override fun onRowSelected(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, indexPath: IndexPath) {
    }

    /**
     * A row index outside the current list leaves the holder unbound. A comment is highlighted
     * when its `_id` equals the data source's highlighted comment id.
     */
    override fun prepareViewHolderForDisplay(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, indexPath: IndexPath) {
        val comment = comments.getOrNull(indexPath.row) ?: return
        val isHighlighted = comment._id == dataSource.highlightedCommentId()
        (viewHolder as CommentRowViewHolder).updateWith(comment, this.dataSource::fileUrl, isHighlighted)
        viewHolder.onCreatorInfoClicked = { delegate.onCommentCreatorClicked(comment) }
        viewHolder.onMessageLongClicked = { showCommentPopupMenuIfPossible(comment) }
    }

    /**
     * Row ids come from the hash of the comment `_id`, widened to Long. A row with no comment or
     * no id maps to 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        return comments.getOrNull(indexPath.row)?._id?.hashCode()?.toLong() ?: 0L
    }

    /**
     * Re-renders the whole screen from the data source; callers pick `animated` to run an auto
     * transition over the changes.
     */
    override fun updateUI(animated: Boolean) {
        // Set transition animator
        if (animated) {
            // The toolbar, the message text, the shared-group action button and both activity
            // indicators are excluded, so they change without animating.
            val transition = ParallelAutoTransition()
                .excludeTarget(findViewById<ConstraintLayout>(R.id.bottomToolbar), true)
                .excludeTarget(findViewById<BetterTextView>(R.id.postDetailMessageTextView), true)
                .excludeTarget(R.id.sharedGroupActionButton, true)
                .excludeTarget(R.id.postDetailActivityIndicator, true)
                .excludeTarget(R.id.commentsActivityIndicator, true)

            beginDelayedTransition(transition)
        }

        // Set visibility of options menu items
        reportMenuItem?.isVisible = canReportUGC
        // Edit and delete share one permission, so they always appear or disappear together.
        editMenuItem?.isVisible = canEditOrDeletePost
        deleteMenuItem?.isVisible = canEditOrDeletePost

        // Update views
        findViewById<BetterNestedScrollView>(R.id.postDetailNestedScrollView).isVisible = !isLoading
        // The full-page spinner and the scroll content are shown mutually exclusively.
        findViewById<ProgressBar>(R.id.postDetailActivityIndicator).isVisible = isLoading
        // Order of the sub-updates: toolbar, post content, comments, then the composer, whose
        // bottom padding depends on the toolbar layout.
        updateToolbar()
        updatePostContent()
        updateCommentsSection()
        updateCreateOrEditCommentView()

        // Show or hide blocking activity indicator
        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isVisible = isDeletingPost
    }

    /**
     * Every row uses the same holder type, which the cast in `prepareViewHolderForDisplay` relies
     * on.
     */
    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): CommentRowViewHolder {
        return CommentRowViewHolder(itemView)
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        // There is a single row type, and its layout resource id serves as the view type.
        return R.layout.row_comment
    }

    /**
     * Charities are shown read-only and only when the post has any.
     */
    private fun updateCharitiesView(post: Post) {
        findViewById<GivingCharitiesView>(R.id.postDetailGivingCharitiesView).isVisible = post.hasCharities
        findViewById<GivingCharitiesView>(R.id.postDetailGivingCharitiesView).isEditable = false
    }

    /**
     * Overwrites the field with the data source's `commentMessage` on every render, so the
     * delegate's copy is the single source of the draft text.
     */
    private fun updateCreateOrEditCommentView() {
        findViewById<BetterEditText>(R.id.commentEditText).setText(commentMessage)
        findViewById<TextView>(R.id.editCommentTextView).isVisible = isEditingComment
        findViewById<AppCompatImageButton>(R.id.cancelEditCommentButton).isVisible = isEditingComment
        findViewById<AppCompatImageButton>(R.id.cancelEditCommentButton).isEnabled = !isCreatingOrUpdatingComment
        findViewById<AppCompatImageButton>(R.id.createCommentButton).isEnabled = canCreateOrEditComment
        // While a comment is being sent, the button becomes invisible but keeps its space, and the
        // spinner takes its place.
        findViewById<AppCompatImageButton>(R.id.createCommentButton).isInvisible = isCreatingOrUpdatingComment
        findViewById<ProgressBar>(R.id.createOrUpdateCommentActivityIndicator).isVisible = isCreatingOrUpdatingComment
        // Waits for the next layout so the toolbar's new height, which can change with the edit
        // label, is known. The scroll view is then padded by that height so the last comment is
        // not hidden behind the toolbar.
        findViewById<ConstraintLayout>(R.id.bottomToolbar).doOnNextLayout {
            findViewById<BetterNestedScrollView>(R.id.postDetailNestedScrollView).setPaddingBottom(
                findViewById<ConstraintLayout>(R.id.bottomToolbar).measuredHeight
            )
        }
    }

    /**
     * The fundraiser card shows only when the post has a fundraiser, and is bound read-only with
     * the data source's file URLs.
     */
    private fun updateFundraiserView(post: Post) {
        val fundraiser = post.fundraiser
        findViewById<GivingFundraiserView>(R.id.postDetailGivingFundraiserView).isVisible = fundraiser != null
        findViewById<GivingFundraiserView>(R.id.postDetailGivingFundraiserView).isEditable = false
        if (fundraiser != null) {
            findViewById<GivingFundraiserView>(R.id.postDetailGivingFundraiserView).updateWith(fundraiser, dataSource::fileUrl)
        }
    }

    /**
     * The media grid is shown and filled only when the post has images or videos; it is never
     * editable here.
     */
    private fun updateImageAndViewVideo(post: Post) {
        findViewById<ImageAndVideoView>(R.id.postDetailImageAndVideoView).isVisible = post.hasImagesAndVideos
        findViewById<ImageAndVideoView>(R.id.postDetailImageAndVideoView).isEditable = false
        if (post.hasImagesAndVideos) {
            findViewById<ImageAndVideoView>(R.id.postDetailImageAndVideoView).setImagesAndVideos(
                post.imagesAndVideos,
                fileUrl = this.dataSource::fileUrl
            )
        }
    }

    /**
     * Only the first link preview is used. The state is `SUCCEEDED` when conversion yields a
     * response and `UNKNOWN` otherwise. The view is visible whenever a preview exists, but it is
     * given state and data only when a response was produced.
     */
    private fun updateLinkPreview(post: Post) {
        val linkPreview = post.linkPreviews.firstOrNull()
        val linkPreviewResponse = linkPreview?.toWebLinkPreviewResponse()
        val state = linkPreviewResponse?.let { LinkPreviewState.SUCCEEDED } ?: LinkPreviewState.UNKNOWN
        findViewById<LinkPreviewView>(R.id.postDetailWebLinkPreview).isVisible = linkPreview != null
        findViewById<LinkPreviewView>(R.id.postDetailWebLinkPreview).isEditable = false
        if (linkPreviewResponse != null) {
            findViewById<LinkPreviewView>(R.id.postDetailWebLinkPreview).setStateAndResponse(state, linkPreviewResponse)
        }
    }

    /**
     * The message is built from the post and the church and hidden when it is null or blank.
     */
    private fun updateMessage(post: Post) {
        val message = post.message(this, church)
        // FEED posts pass isMarkdownSupported as true; all other types pass false.
        findViewById<BetterTextView>(R.id.postDetailMessageTextView).setText(text = message, isMarkdownSupported = post.type == PostType.FEED)
        findViewById<BetterTextView>(R.id.postDetailMessageTextView).isVisible = message.isNotNullOrBlank()
    }

    /**
     * Concept posts use their first local PDF; other posts use their first remote PDF with a
     * download button. Visibility follows whichever source matches `isConcept`.
     */
    private fun updatePdfView(post: Post) {
        val hasEditablePdfs = post.isConcept
        val localPdf = post.localPdfs.firstOrNull()
        val remotePdf = post.pdfs.firstOrNull()
        val hasPdf = if (hasEditablePdfs) localPdf != null else remotePdf != null
        findViewById<PdfView>(R.id.postDetailPdfView).isVisible = hasPdf
        findViewById<PdfView>(R.id.postDetailPdfView).isEditable = false
        if (hasEditablePdfs && localPdf != null) {
            findViewById<PdfView>(R.id.postDetailPdfView).setLocalPdf(localPdf)
        } else if (remotePdf != null) {
            findViewById<PdfView>(R.id.postDetailPdfView).setPdf(remotePdf = remotePdf, fileUrl = this.dataSource::fileUrl, shouldDisplayDownloadButton = true)
        }
    }

    /**
     * Runs on the UI thread so it can be called from any thread. It stops silently while the post
     * is null and otherwise redraws each content block independently.
     */
    private fun updatePostContent() {
        onUiThread {
            val post = post ?: return@onUiThread
            this.updateMessage(post)
            this.updateImageAndViewVideo(post)
            this.updatePdfView(post)
            this.updateLinkPreview(post)
            this.updateCharitiesView(post)
            this.updateFundraiserView(post)
            this.updateSharedPostView(post)
            this.updateSharedGroupView(post)
            this.updateSharedDiscoverGroupsView(post)
        }
    }

    /**
     * The discover-groups card is toggled on content type alone; no data is bound to it here.
     */
    private fun updateSharedDiscoverGroupsView(post: Post) {
        findViewById<SharedDiscoverGroupsView>(R.id.postDetailSharedDiscoverGroupsView).isVisible = (post.contentType == PostContentType.DISCOVER_GROUPS)
    }

    /**
     * Binds the shared group without a delete button when the post carries one.
     */
    private fun updateSharedGroupView(post: Post) {
        findViewById<SharedGroupView>(R.id.postDetailSharedGroupView).isVisible = post.hasSharedGroup
        if (post.hasSharedGroup) {
            findViewById<SharedGroupView>(R.id.postDetailSharedGroupView).updateWith(post.sharedGroup, this.dataSource::fileUrl, showDeleteButton = false)
        }
    }

    /**
     * Binds the embedded post as interactive and without a delete button. Whether its original can
     * be opened is asked of the data source on each render.
     */
    private fun updateSharedPostView(post: Post) {
        findViewById<SharedPostView>(R.id.postDetailSharedPostView).isVisible = post.hasSharedPost
        if (post.hasSharedPost) {
            findViewById<SharedPostView>(R.id.postDetailSharedPostView).updateWith(church, post.getSharedPost(), this.dataSource::fileUrl, showDeleteButton = false, showOriginalPost = dataSource.canShowOriginalPost(), interactive = true)
        }
    }

    /**
     * User and feed posts show the plain group name, while other types wrap it in the
     * `navigate_to` text. A `createdAt` that fails to convert leaves the posted-at label with null
     * text.
     */
    private fun updateToolbar() {
        // Show user and group information
        val post = post ?: return
        findViewById<ThumbnailView>(R.id.creatorThumbnailView).updateWith(post, this.dataSource::fileUrl)
        findViewById<MaterialTextView>(R.id.creatorTextView).text = post.creatorName(this)
        findViewById<MaterialTextView>(R.id.groupNameTextView).text = when (post.type) {
            PostType.USER, PostType.FEED -> post.groupName
            else -> getString(R.string.navigate_to, post.groupName)
        }

        // Show posted at
        findViewById<MaterialTextView>(R.id.postedAtTextView).text = post.createdAt.toDateTime()?.toPostedAtString()

        // Show is edited
        findViewById<MaterialTextView>(R.id.postDetailIsEditedTextView).isVisible = post.isEdited
    }

}

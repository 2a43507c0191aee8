/*
 * Drives a post detail screen. It answers the view's state queries from its own fields and from
 * the repositories, and turns user actions into repository calls or into navigation to other
 * controllers. Its starting state comes from fields the caller sets (group, post, postId,
 * showComments, createComment, presentAsDetail) or from notification payloads read from the view
 * when it is built. onViewCreate starts a concurrent load of groups, group, post and comments on
 * the IO dispatcher, then cancels notifications, resolves PDF URIs and may move to the comments
 * section. onViewResume registers the controller as an observer of post and comment changes and
 * onViewPause removes it, so updates arrive only between those calls, and every observable flag
 * redraws the view when assigned.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.common.extension.donkey.homeGroup
import app.quanonex.church.feed.detail.FeedDetailController
import app.quanonex.church.feed.toFeed
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.model.Church
import app.quanonex.church.model.Comment
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.Media
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.PostType
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.User
import app.quanonex.church.model.notificationId
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.model.isHome
import app.quanonex.church.model.updateSharedGroup
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.notifications.payloads.notificationId
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.isStart
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.reportugc.ReportUGCController
import app.quanonex.church.repository.CommentRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.NotificationRepository
import app.quanonex.church.repository.PostRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.user.detail.UserDetailController
import app.quanonex.church.share.ShareUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.quanonex.church.post.detail.downloadPdf as downloadAndOpenPdf
import kotlinx.coroutines.withContext

/**
 * The view and four repositories are internal rather than private, so code elsewhere in the module
 * can reach them; the class is at once the view's data source, its delegate and an observer of
 * both repositories.
 */
class PostDetailController(
    internal val view: PostDetailView,
    private val church: Church,
    private val shareUrlBuilder: ShareUrlBuilder,
    internal val groupRepository: GroupRepository,
    internal val postRepository: PostRepository,
    internal val commentRepository: CommentRepository,
    internal val fileRepository: FileRepository,
    private val notificationRepository: NotificationRepository,
    private val deepLinkRepository: DeepLinkRepository,
    private val signedInUserRepository: SignedInUserRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    PostDetailView.DataSource,
    PostDetailView.Delegate,
    PostRepository.Observer,
    CommentRepository.Observer {

    // --------------------------------------------------------
    // region Properties
    // --------------------------------------------------------

    // Restore state properties.
    var group: Group? = null
    /**
     * group and post are written to the saved state in onViewSave and read back in onViewRestore;
     * another screen may also set them before this one is created, as navigateToOriginalPost does.
     */
    var post: Post? = null

    // Other properties.
    var postId: String? = null
    /**
     * One-shot requests read by navigateToCommentsSectionIfNeeded, which resets both to false once
     * it runs past its no-comments check; until then createComment also answers isKeyboardVisible.
     */
    var showComments: Boolean = false
    var createComment: Boolean = false
    /**
     * Passed to view.navigateBack when leaving by the back button or after the post is deleted.
     */
    var presentAsDetail: Boolean = true

    /**
     * Draft text of the comment field; a blank value disables sending, and each assignment redraws
     * so the send state follows the text.
     */
    private var commentMessage: String = ""
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    /**
     * Comment being edited; null means sending creates a new comment. It is set with
     * commentMessage in editComment and cleared after a successful send.
     */
    private var editingComment: Comment? = null

    // Observable properties.
    private var isCreatingOrUpdatingComment: Boolean = false
        set(value) {
            // Like the other observable flags below, each assignment redraws the view, including
            // assignments made inside IO coroutines.
            field = value
            view.notifyDataChanged()
        }
    private var isDeletingPost: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var isLoading: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    private var isLoadingComments: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    // Properties from deeplinks or push notifications.
    private val groupNotificationPayload: GroupNotificationPayload? = view.groupNotificationPayload
    /**
     * Read once from the view at construction; they supply the group, post and comment ids when
     * the screen opens from a notification before anything is loaded.
     */
    private val postNotificationPayload: PostNotificationPayload? = view.postNotificationPayload
    private val commentNotificationPayload: CommentNotificationPayload? = view.commentNotificationPayload

    // endregion

    // --------------------------------------------------------
    // region Lifecycle
    // --------------------------------------------------------

    init {
        view.dataSource = this
        view.delegate = this

        // A group notification selects its group in the repository and makes My Church the active
        // tab.
        groupNotificationPayload?.let {
            groupRepository.selectedMyChurchGroupId = it._id
            deepLinkRepository.activeTab = MainView.Tab.MY_CHURCH
        }
        // The deep link is cleared whether or not a payload was present.
        deepLinkRepository.deepLink = null
    }

    override fun onViewCreate() {
        super.onViewCreate()

        // The full-screen loading state shows only when no post was handed over; a restored or
        // passed-in post is drawn at once while fresh data loads.
        isLoading = post == null

        // Cancel group and post notifications.
        val group = this.group
        // Ids come from the objects already held and fall back to the notification payloads;
        // either may end up null and is passed to cancelNotification as is.
        val groupId = if (group != null) group.notificationId
        else groupNotificationPayload?.notificationId

        val post = this.post
        val postId = if (post != null) post.notificationId
        else postNotificationPayload?.notificationId

        view.cancelNotification(groupId)
        view.cancelNotification(postId)

        // URIs are resolved before loading so already-saved PDFs of a passed-in post open
        // directly; the load repeats this for the freshly fetched post.
        updatePdfUris()
        loadGroupAndPostAndCommentsAndMarkAsRead()
        // Without force this returns while no comments are cached, keeping the flags for the
        // forced call made after loading.
        navigateToCommentsSectionIfNeeded()
    }

    override fun onViewPause() {
        super.onViewPause()
        // Observers are removed while paused and added again in onViewResume, so updates arrive
        // only while the screen is in front.
        postRepository.removeObserver(this)
        commentRepository.removeObserver(this)
    }

    override fun onViewResume() {
        super.onViewResume()

        // Guard.
        val group = group
        val post = post
        val postId = post?._id ?: postId ?: postNotificationPayload?._id
        // With neither a group nor a group payload, or with no post id from the post, the postId
        // field or the payload, nothing can be shown. For example, a post payload without a group
        // payload and no group closes the screen, passing false.
        if ((group == null && groupNotificationPayload == null) || postId == null) {
            view.navigateBack(false)
            return
        }

        // Add observers.
        postRepository.addObserver(this)
        commentRepository.addObserver(this)

        // Configure view.
        if (group != null) {
            // Only when a group is known is the post refreshed from the local cache; with no
            // cached copy the method returns before redrawing and keeps the current post.
            this.post = postRepository.getLocalPost(postId) ?: return
            view.notifyDataChanged()
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        // Only group and post survive a state save; postId, the flags and the draft do not.
        state["group"] = group
        state["post"] = post
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        group = savedState["group"]
        post = savedState["post"]
    }

    // endregion

    // --------------------------------------------------------
    // region Public properties
    // --------------------------------------------------------

    override fun church(): Church {
        return church
    }

    override fun commentMessage(): String {
        return commentMessage
    }

    override fun comments(): List<Comment> {
        return getComments()
    }

    override fun fileUrl(key: String) = fileRepository.fileUrl(key)

    override fun group(): Group? {
        return group
    }

    override fun groupsWithPermissionToCreatePosts(): List<Group> {
        return groupRepository.getGroupsWithPermissionToCreatePosts()
    }

    override fun highlightedCommentId(): String? {
        // Comes only from a comment notification, so screens opened any other way highlight
        // nothing.
        return commentNotificationPayload?._id
    }

    override fun isCreatingOrUpdatingComment(): Boolean {
        return isCreatingOrUpdatingComment
    }

    override fun isDeletingPost(): Boolean {
        return isDeletingPost
    }

    override fun isEditingComment(): Boolean {
        return editingComment != null
    }

    override fun isKeyboardVisible(): Boolean {
        // True only until navigateToCommentsSectionIfNeeded clears createComment.
        return createComment
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isLoadingComments(): Boolean {
        return isLoadingComments
    }

    override fun post(): Post? {
        return post
    }

    override fun postType(): PostType {
        // Before the post loads this falls back to the notification's type, and to USER when
        // neither is known.
        return post?.type ?: postNotificationPayload?.type ?: PostType.USER
    }

    // endregion

    // --------------------------------------------------------
    // region Public methods
    // --------------------------------------------------------

    override fun canCreateOrEditComment(): Boolean {
        return getCanCreateOrEditComment()
    }

    override fun canEditOrDeletePost(): Boolean {
        return getCanEditOrDeletePost()
    }

    override fun canReportUGC(): Boolean {
        return getCanReportUGC()
    }

    override fun canShowOriginalPost(): Boolean {
        // True only when the shared post's group is among the held groups other than My Church.
        return getGroupOfSharedPost() != null
    }

    override fun sharePostUrl(post: Post): String {
        // Built from the given post's own ids, so a shared post yields its own URL.
        return shareUrlBuilder.postUrl(
            groupId = post.groupId,
            postId = post._id
        )
    }

    override fun onBackButtonClicked() {
        navigateBack()
    }

    override fun onCancelEditCommentClicked() {
        editComment(null)
    }

    override fun onCommentCreatorClicked(comment: Comment) {
        navigateToUserDetailPageIfPossible(user = comment.creator)
    }

    override fun onCommentMessageChanged(message: String) {
        commentMessageChanged(message)
    }

    /**
     * Redraws on any post's comment update; comments() reads the current post's list from the
     * repository on each call.
     */
    override fun onCommentsUpdated(postId: String, comments: List<Comment>) {
        view.notifyDataChanged()
    }

    override fun onCreateOrEditCommentButtonClicked() {
        createOrEditComment()
    }

    override fun onCreatorInfoClicked() {
        navigateToCreatorInfoPage(group, post)
    }

    override fun onDeleteCommentClicked(comment: Comment) {
        deleteComment(comment)
    }

    override fun onDeletePostButtonClicked() {
        deletePost()
    }

    override fun onEditCommentClicked(comment: Comment) {
        editComment(comment)
    }

    override fun onEditPostButtonClicked() {
        navigateToEditPostPage()
    }

    override fun onGiveToCharitiesButtonClicked() {
        navigateToGivingTab()
    }

    override fun onGiveToFundraiserButtonClicked(fundraiser: PostFundraiser) {
        navigateToGivingTab(fundraiser)
    }

    override fun onGroupNameClicked() {
        navigateToMainPage(group)
    }

    override fun onMediaButtonClicked(media: Media) {
        mediaButtonClicked(media)
    }

    override fun onPostsUpdated(groupId: String, posts: List<Post>) {
        // The shown post is replaced only when the update contains one with the same id; groupId
        // is not checked.
        val post = post ?: return

        posts.firstOrNull { it._id == post._id }?.let {
            this.post = it
            view.notifyDataChanged()
        }
    }

    override fun onRefresh() {
        // Passing true keeps the comments loading indicator off during a pull to refresh.
        loadGroupAndPostAndCommentsAndMarkAsRead(true)
    }

    override fun onReportUGCButtonClicked() {
        navigateToReportUGCPage()
    }

    override fun onSharePostCreatorInfoClicked(post: Post) {
        navigateToCreatorInfoPage(null, post)
    }

    override fun onSharePostGroupNameClicked(post: Post) {
        navigateToSharedPostGroupPage(post)
    }

    override fun onSharePostInGroupClicked(group: Group, sharedPost: Post) {
        navigateToCreatePostPage(group, sharedPost)
    }

    override fun onSharedDiscoverGroupsButtonClicked() {
        view.navigateToDiscoverGroupsButtonPage()
    }

    override fun onSharedGroupActionButtonClicked(sharedGroup: SharedGroup) {
        handleSharedGroupAction(sharedGroup)
    }

    override fun onSharedGroupButtonClicked(sharedGroup: SharedGroup) {
        navigateToGroupDetailPageIfPossible(null, null, sharedGroup.id)
    }

    override fun onShowMoreMediaButtonClicked(media: Media) {
        mediaButtonClicked(media)
    }

    override fun onShowOriginalPostButtonClicked(post: Post) {
        navigateToOriginalPost(post)
    }

    override fun onWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse) {
        view.openUrl(linkPreviewResponse.url)
    }

    // endregion

    // --------------------------------------------------------
    // region Private methods
    // --------------------------------------------------------

    private fun commentMessageChanged(message: String) {
        commentMessage = message
    }

    private fun createOrEditComment() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Guard.
            if (!getCanCreateOrEditComment()) return@launchWithSupervisorScope
            // Without a loaded post there is nothing to attach the comment to, so the blank-draft
            // check above is not enough.
            val postId = post?._id ?: return@launchWithSupervisorScope

            // Create or update comment.
            isCreatingOrUpdatingComment = true
            // Read once, so whether this call updates or creates is fixed before the request
            // starts.
            val comment = editingComment

            try {
                if (comment != null) {
                    commentRepository.updateComment(postId, comment, commentMessage)
                }else {
                    commentRepository.createComment(postId, commentMessage)
                }

                // Draft and edit mode reset only on success; on failure the text stays and the
                // error goes to onErrorOccurred.
                editingComment = null
                commentMessage = ""
                // Only a new comment moves to the comments section, passing false; an edited
                // comment leaves the position as it is.
                if(comment == null) view.navigateToCommentsSections(false)
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            // Reached on success and failure alike, because the exception is caught above.
            isCreatingOrUpdatingComment = false
        }
    }

    private fun deleteComment(comment: Comment) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Guard.
            if (!view.confirmDeleteComment()) return@launchWithSupervisorScope
            val post = post ?: return@launchWithSupervisorScope

            // Delete comment.
            try {
                // No list is changed here; comments() reads from the repository, and
                // onCommentsUpdated redraws when the repository reports a change.
                commentRepository.deleteComment(post, comment)
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }
        }
    }

    private fun deletePost() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Guard.
            if (!view.confirmDeletePost()) return@launchWithSupervisorScope
            val post = post ?: return@launchWithSupervisorScope

            // Delete post.
            isDeletingPost = true

            try {
                postRepository.deletePost(post)
                // Leaving the screen follows only a successful delete; on failure the screen stays
                // and the flag is cleared below.
                navigateBack()
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            isDeletingPost = false
        }
    }

    private fun editComment(comment: Comment?) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Editing copies the comment's text into the draft; passing null leaves edit mode and
            // empties the draft, and both setters redraw.
            editingComment = comment
            commentMessage = comment?.message ?: ""
        }
    }

    private fun loadGroupAndPostAndCommentsAndMarkAsRead(isPullToRefresh: Boolean = false) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Guard.
            val groupId = group?._id ?: groupNotificationPayload?._id ?: return@launchWithSupervisorScope
            val postId = post?._id ?: postNotificationPayload?._id ?: postId
            ?: return@launchWithSupervisorScope

            // Indicate loading post and comments, with load comments indicator.
            isLoading = group == null || post == null
            isLoadingComments = !isPullToRefresh && !isLoading && getComments().isEmpty()

            // Load group, post and comments.
            try {
                // The four requests start together and are awaited in turn, so the wait is set by
                // the slowest; an exception from any of them lands in the catch below.
                val deferredGroups = async {
                    loadGroupsIfNeeded()
                }
                val deferredGroup = async { groupRepository.getGroup(groupId) }
                val deferredPost = async { postRepository.getPostById(postId) }
                val deferredComments = async { commentRepository.loadComments(postId) }

                // The post is assigned before the group; the comments result is not kept because
                // comments() reads the repository's stored list.
                post = deferredPost.await()
                group = deferredGroup.await()

                deferredComments.await()
                deferredGroups.await()

                // These follow-ups need the fresh post and comments, so they run only when every
                // await succeeded.
                cancelCommentNotificationsIfNeeded()
                updatePdfUris()
                // Forcing runs the step even with no comments, so showComments and createComment
                // are used up after the load.
                navigateToCommentsSectionIfNeeded(true)
            } catch (e: Exception) {
                onErrorOccurred(DonkeyError(e))
            }

            // Mark as read.
            post?.let { notificationRepository.markPostAsReadIfNeeded(it) }

            // Stop loading post and comments.
            isLoadingComments = false
            isLoading = false
        }
    }

    internal suspend fun loadGroupsIfNeeded() {
        // Any held group other than My Church counts as loaded; only an empty list asks the
        // repository, which may still decline.
        if (groupRepository.groupsWithoutMyChurch.isNotEmpty()) return
        groupRepository.loadGroupsIfAllowed()
    }

    private fun requestOrWithdrawAccessToGroup(sharedGroup: SharedGroup) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Guard.
            val post = post ?: return@launchWithSupervisorScope

            // Show loading indicator.
            this@PostDetailController.post = Post.updateSharedGroup(post, isLoading = true)
            view.notifyDataChanged()

            // Request or withdraw access.
            var group: Group? = null
            try {
                // State NONE means no request exists, so access is requested; every other state
                // reaching this method withdraws the request, since APPROVED is handled in
                // handleSharedGroupAction.
                if (sharedGroup.groupMemberState == GroupMemberState.NONE) {
                    group = groupRepository.requestAccess(sharedGroup.id)
                    // isStart picks the added-to-group message instead of the access-requested
                    // one.
                    val informationMessageType = if (sharedGroup.isStart()) {
                        InformationMessageType.ADDED_TO_GROUP
                    } else {
                        InformationMessageType.GROUP_ACCESS_REQUESTED
                    }
                    view.notifyInformationMessage(informationMessageType, sharedGroup.name)
                } else {
                    group = groupRepository.withdrawAccessRequest(sharedGroup.id)
                    view.notifyInformationMessage(InformationMessageType.GROUP_ACCESS_REQUEST_WITHDRAWN, sharedGroup.name)
                }
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            // Hide loading indicator.
            this@PostDetailController.post = Post.updateSharedGroup(post, isLoading = false, groupMemberState = group?.groupMemberState)
            view.notifyDataChanged()
        }
    }

    suspend fun downloadPdf(remotePdf: RemotePdf) {
        withContext(Dispatchers.IO) {
            // Downloads by the file's key, with progress reported through
            // downloadPdfProgressListener.
            fileRepository.downloadFile(remotePdf.key, downloadPdfProgressListener(remotePdf))
        }
    }

    /**
     * A PDF that has a URI is opened. Otherwise it is downloaded (DownloadPdf.kt), with progress
     * written to the PDF and the view redrawn, then saved and opened.
     */
    private fun downloadOrOpenPdf(pdf: RemotePdf) {
        // Runs on the scope's default dispatcher rather than IO, unlike the other actions here.
        launchWithSupervisorScope {
            val uri = pdf.uri
            if (uri != null) {
                view.openPdf(uri)
            } else {
                // The extension in DownloadPdf.kt, which also saves and opens the file; the
                // member of the same name only downloads it.
                downloadAndOpenPdf(pdf)
            }
        }
    }

    private fun cancelCommentNotificationsIfNeeded() {
        // Cancels one notification per stored comment of the current post; with no post it does
        // nothing.
        val post = post ?: return
        getComments().forEach { comment -> view.cancelCommentNotification(post, comment) }
    }

    // endregion

    // --------------------------------------------------------
    // region Private getters
    // --------------------------------------------------------

    private fun getCanCreateOrEditComment(): Boolean {
        // Only a non-blank draft can be sent, so text of only spaces counts as empty.
        return commentMessage.isNotBlank()
    }

    private fun getCanEditOrDeletePost(): Boolean {
        val post = post ?: return false
        // Needs both the post's own edit flag and a local copy in the post repository.
        return post.canEdit && postRepository.isPostLocallyAvailable(post._id)
    }

    private fun getCanReportUGC(): Boolean {
        // With no signed-in user, reporting is not offered.
        return signedInUserRepository.signedInUser?.canReportUGC ?: false
    }

    private fun getComments(): List<Comment> {
        val post = post ?: return emptyList()
        return commentRepository.getComments(post._id)
    }

    private fun getGroupOfSharedPost(): Group? {
        val sharedPost = post?.getSharedPost()
        // Returns null when there is no shared post or no held group has its groupId.
        return getGroupsWithoutMyChurch().firstOrNull { it._id == sharedPost?.groupId }
    }

    private fun getGroupsWithoutMyChurch(): List<Group> {
        return groupRepository.groupsWithoutMyChurch
    }

    // Reports the download progress of the given PDF to the view.
    fun downloadPdfProgressListener(pdf: RemotePdf): ((String, Int) -> Unit) {
        // The first argument is ignored; each call stores the progress on the PDF object and
        // redraws, so the view reads it from the PDF.
        return { _, progress ->
            pdf.downloadProgress = progress
            view.notifyDataChanged()
        }
    }

    // endregion

    // --------------------------------------------------------
    // region Private navigation void
    // --------------------------------------------------------

    private fun handleSharedGroupAction(sharedGroup: SharedGroup) {
        // An approved member goes to the group in the main page if that group is held, otherwise
        // nothing happens; any other state requests or withdraws access.
        if (sharedGroup.groupMemberState == GroupMemberState.APPROVED) {
            val group = getGroupsWithoutMyChurch().firstOrNull { it._id == sharedGroup.id } ?: return
            navigateToMainPage(group)
        } else {
            requestOrWithdrawAccessToGroup(sharedGroup)
        }
    }

    private fun mediaButtonClicked(media: Media) {
        // PDFs are opened or downloaded; any other media opens the full-screen gallery.
        if (media is RemotePdf) {
            downloadOrOpenPdf(media)
        } else {
            navigateToFullScreenMediaPage(media)
        }
    }

    private fun navigateBack() {
        view.navigateBack(presentAsDetail)
    }

    private fun navigateToCommentsSectionIfNeeded(force: Boolean = false) {
        // Without force, the flags are kept while no comments are cached, so the forced call after
        // loading can still honour them.
        if (!force && getComments().isEmpty()) return

        if (createComment || showComments) {
            view.navigateToCommentsSections(createComment)
        }

        // Both flags are cleared even when neither was set, so each request is used at most once.
        createComment = false
        showComments = false
    }

    private fun navigateToCreatePostPage(group: Group, sharedPost: Post) {
        view.navigateToCreateOrEditPostPage { controller ->
            controller as CreateOrEditPostController
            controller.group = group
            controller.sharedPost = sharedPost
        }
    }

    private fun navigateToCreatorInfoPage(group: Group?, post: Post?) {
        val post = post ?: return

        when (post.type) {
            PostType.USER -> navigateToUserDetailPageIfPossible(userId = post.creatorId)
            PostType.GROUP -> navigateToGroupDetailPageIfPossible(group = group, post = post)
            PostType.FEED -> navigateToFeedDetailPageIfPossible(post = post)
            else -> {}
        }
    }

    private fun navigateToEditPostPage() {
        view.navigateToCreateOrEditPostPage { controller ->
            controller as CreateOrEditPostController
            controller.group = this.group
            controller.post = this.post
        }
    }

    private fun navigateToFeedDetailPageIfPossible(post: Post) {
        // Returns only when neither a feed nor a creator id is available; the feed page receives
        // both, and either may be null.
        if (post.toFeed() == null && post.creatorId == null) return
        view.navigateToFeedDetailPage { controller ->
            controller as FeedDetailController
            controller.feed = post.toFeed()
            controller.feedId = post.creatorId
        }
    }

    private fun navigateToFullScreenMediaPage(media: Media) {
        val post = this.post ?: return
        // A shared post's media is shown instead of the outer post's, videos before images; the
        // start index is the clicked media's position, or -1 if it is not in that list.
        val sharedPost = post.getSharedPost() ?: post
        val medias = sharedPost.videos + sharedPost.images
        view.navigateToFullscreenMediaGalleryPage { controller ->
            controller as FullscreenMediaGalleryController
            controller.mediaList = medias
            controller.defaultActiveMediaIndex = medias.indexOf(media)
        }
    }

    private fun navigateToGivingTab(fundraiser: PostFundraiser? = null) {
        // Without a fundraiser the deep link carries a null id.
        val deepLink = Give(fundraiser?._id)
        deepLinkRepository.deepLink = deepLink
        deepLinkRepository.activeTab = MainView.Tab.GIVING
        // The giving tab is set both in the repository and in the parameters passed to the main
        // page.
        view.navigateToMainPage(MainParameters(activeTab = MainView.Tab.GIVING), TransactionType.POP)
    }

    private fun navigateToGroupDetailPageIfPossible(group: Group? = null, post: Post? = null, groupId: String? = null) {
        // Guard.
        if(group == null && post == null && groupId == null) return
        // A passed group is checked directly; a post is checked through its groupId against the
        // home group held in the repository.
        if((group != null && group.isHome()) || (post != null && post.isInHomeGroup())) return

        view.navigateToGroupDetailPage { controller ->
            controller as GroupDetailController
            controller.group = group
            // An explicit groupId wins over the post's groupId.
            controller.groupId = groupId ?: post?.groupId
        }
    }

    private fun navigateToMainPage(group: Group?) {
        group ?: return
        // The group is chosen by storing its id as the selected My Church group before the main
        // page opens on that tab.
        groupRepository.selectedMyChurchGroupId = group._id
        view.navigateToMainPage(MainParameters(activeTab = MainView.Tab.MY_CHURCH), TransactionType.MODAL_POP, IntentFlagType.CLEAR_TOP)
    }

    private fun navigateToOriginalPost(post: Post) {
        // Needs the shared post's group to be held; the new screen receives that group and the
        // post given by the view.
        val groupOfSharedPost = getGroupOfSharedPost() ?: return
        view.navigateToPostDetailPage { controller ->
            controller as PostDetailController
            controller.group = groupOfSharedPost
            controller.post = post
        }
    }

    private fun navigateToReportUGCPage() {
        view.navigateToReportUGCPage { controller ->
            controller as ReportUGCController
            controller.postId = post?._id
        }
    }

    private fun navigateToSharedPostGroupPage(post: Post) {
        // A held group opens in the main page; otherwise the group detail page is tried with only
        // the post, whose groupId it then uses.
        val group = groupRepository.groupsWithoutMyChurch.firstOrNull { it._id == post.groupId }
        if (group == null) {
            navigateToGroupDetailPageIfPossible(group, post)
        } else {
            navigateToMainPage(group)
        }
    }

    private fun navigateToUserDetailPageIfPossible(userId: String? = null, user: User? = null) {
        // With neither an id nor a user there is no page to open; otherwise both are passed as
        // given.
        if(userId == null && user == null) return
        view.navigateToUserDetailPage { controller ->
            controller as UserDetailController
            controller.userId = userId
            controller.user = user
        }
    }

    /**
     * Home-group posts have no group detail page, like the home group itself.
     */
    private fun Post.isInHomeGroup(): Boolean = groupRepository.groupsWithMyChurch.homeGroup?._id == groupId

    private fun updatePdfUris() {
        // Each PDF gets the view's URI for it, which downloadOrOpenPdf uses to choose between
        // opening and downloading.
        post?.pdfs?.forEach { pdf -> pdf.uri =  view.pdfUri(pdf) }
    }

    // endregion
}

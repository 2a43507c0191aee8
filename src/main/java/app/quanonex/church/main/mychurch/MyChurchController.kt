/*
 * Runs the My Church feed screen: it supplies the view with groups, posts and read state, turns
 * user actions into navigation or repository work, and reacts to repository updates by refreshing
 * the view. Group lists come from GroupRepository. The selected group id is kept in that
 * repository, and updateSelectedGroupIdAndLoadPostsIfNeeded resolves it and decides whether to
 * load posts or only redraw. Uploads, deletes and access requests run on Dispatchers.IO and report
 * progress or failure back through PostRepository or onErrorOccurred. Repository observers are
 * registered on appear or resume and removed on disappear or pause, and a pending deep link is
 * consumed once, on appear.
 */
package app.quanonex.church.main.mychurch

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.donkey.homeGroup
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.deeplink.PostsPlacedInGroupNotification
import app.quanonex.church.deeplink.SharePost
import app.quanonex.church.deeplink.UserAccessGrantedToGroupNotification
import app.quanonex.church.deeplink.UserAddedToGroupNotification
import app.quanonex.church.donkey.CacheType
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.FileTooLargeException
import app.quanonex.church.donkey.FilesTooLargeException
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.feed.toFeed
import app.quanonex.church.feed.detail.FeedDetailController
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.main.MainView
import app.quanonex.church.model.Church
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.Media
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.PostType
import app.quanonex.church.model.PostsInformation
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.model.hasReadAllPosts
import app.quanonex.church.model.hasUnreadPosts
import app.quanonex.church.model.isHome
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.model.notificationId
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.notifications.payloads.notificationId
import app.quanonex.church.notifications.payloads.groupNotificationId
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.post.creatoredit.CreateOrEditPostView
import app.quanonex.church.post.detail.PostDetailController
import app.quanonex.church.post.isStart
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.NotificationRepository
import app.quanonex.church.repository.PostRepository
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.share.ShareUrlBuilder
import app.quanonex.church.user.detail.UserDetailController

import kotlinx.coroutines.Dispatchers

import com.bumptech.glide.load.model.GlideUrl

/**
 * Acts as the view's data source and delegate, as the group detail screen's delegate, and as an
 * observer of three repositories.
 */
@Suppress("TooManyFunctions")
class MyChurchController(
    private val view: MyChurchView,
    private val church: Church,
    private val shareUrlBuilder: ShareUrlBuilder,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val postRepository: PostRepository,
    private val fileRepository: FileRepository,
    private val notificationRepository: NotificationRepository,
    private val deepLinkRepository: DeepLinkRepository,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject),
    MyChurchView.DataSource,
    MyChurchView.Delegate,
    GroupDetailController.Delegate,
    SignedInUserRepository.Observer,
    GroupRepository.Observer,
    PostRepository.Observer {

    /**
     * Starts true, so the first selection after creation loads posts with refresh when they were
     * fetched before. refreshAllGroups sets it, and every pass of
     * updateSelectedGroupIdAndLoadPostsIfNeeded clears it.
     */
    private var forceRefreshData: Boolean = true

    /**
     * Registers this controller with the view right away, so the view can query and call back
     * before onViewAppear runs.
     */
    init {
        this.view.dataSource = this
        this.view.delegate = this
    }

    // Data source

    override fun church(): Church {
        return church
    }

    override fun fileUrl(key: String?): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    override fun groups(): List<Group> {
        return getGroups()
    }

    override fun groupsWithPermissionToCreatePosts(): List<Group> {
        return groupRepository.getGroupsWithPermissionToCreatePosts()
    }

    override fun group(groupId: String?): Group? {
        // Searches the same list as groups(), so with exactly one ordinary group the My Church
        // group is not found here.
        return getGroups().find { it._id == groupId }
    }

    override fun defaultSelectedGroup(): Group? {
        return getDefaultSelectedGroup()
    }

    override fun myChurchGroup(): Group? {
        return getMyChurchGroup()
    }

    override fun selectedGroup(): Group? {
        return getSelectedGroup()
    }

    override fun postsInformation(group: Group): PostsInformation {
        return postRepository.getPostsInformation(group._id)
    }

    override fun isRead(post: Post): Boolean {
        return isPostRead(post)
    }

    override fun sharePostUrl(post: Post): String {
        return shareUrlBuilder.postUrl(post.groupId, post._id)
    }

    override fun isLoadingGroups(): Boolean {
        return groupRepository.isLoadingGroups
    }

    override fun canCreatePosts(group: Group): Boolean {
        // Both checks must hold: the user may post in at least one group outside My Church, and
        // this group allows posting.
        return getHasPermissionToCreatePostsInAtLeastOneGroup() && group.canCreatePosts
    }

    override fun canSeeGroups(): Boolean {
        return getCanSeeGroups()
    }

    // Delegate

    override fun onCreatePostButtonClicked() {
        navigateToCreateOrEditPostPageIfPossible()
    }

    override fun onCreatePostWithMediaButtonClicked() {
        navigateToCreateOrEditPostPageIfPossible(postStyle = CreateOrEditPostView.PostStyle.WITH_MEDIA)
    }

    override fun onCreatePostWithPdfButtonClicked() {
        navigateToCreateOrEditPostPageIfPossible(postStyle = CreateOrEditPostView.PostStyle.WITH_PDF)
    }

    override fun onRefreshPosts(group: Group) {
        // The group argument is not used; every group is reloaded and the force flag is set for
        // the next selection pass.
        refreshAllGroups(forceRefreshData = true)
    }

    override fun onLoadMorePosts(group: Group) {
        loadPosts(group)
    }

    override fun onGroupSelected(group: Group) {
        // Switching groups also marks the previously selected group's posts as read.
        updateSelectedGroupAndMarkAllPostAsReadOfPreviousSelectedGroup(group = group)
    }

    override fun onSharedGroupActionButtonClicked(sharedGroup: SharedGroup) {
        handleSharedGroupAction(sharedGroup = sharedGroup)
    }

    override fun onSharedGroupButtonClicked(sharedGroup: SharedGroup) {
        // hasRequestedAccess is true here, so the group detail page may offer a way to the group
        // on the timeline.
        navigateToGroupDetailPageIfPossible(
            groupId = sharedGroup.id,
            hasRequestedAccess = true
        )
    }

    override fun onCreateGroupButtonClicked() {
        view.navigateToCreateGroupPage()
    }

    override fun onDiscoverButtonClicked() {
        view.navigateToDiscoverPage()
    }

    override fun onWebLinkPreviewButtonClicked(linkPreviewResponse: LinkPreviewResponse) {
        view.openUrl(url = linkPreviewResponse.url)
    }

    override fun onGroupTitleClicked() {
        navigateToGroupDetailPageIfPossible(group = getSelectedGroup())
    }

    override fun onPostSelected(post: Post) {
        navigateToPostDetailPageIfPossible(post = post)
    }

    override fun onTryAgainButtonClicked(post: Post) {
        createOrEditPost(post = post)
    }

    override fun onDeletePostButtonClicked(post: Post) {
        deletePost(post = post)
    }

    override fun onEditPostButtonClicked(post: Post) {
        navigateToCreateOrEditPostPageIfPossible(post = post)
    }

    override fun onCommentsClicked(post: Post) {
        navigateToPostDetailPageIfPossible(post = post, showComments = true)
    }

    override fun onPostRead(post: Post) {
        markPostAsReadIfNeeded(post = post)
    }

    override fun onCreateCommentClicked(post: Post) {
        navigateToPostDetailPageIfPossible(post = post, createComment = true)
    }

    /**
     * Routes by creator kind: a user profile, a group page or a feed page. Other post types do
     * nothing.
     */
    override fun onPostCreatorInfoClicked(post: Post) {
        when (post.type) {
            PostType.USER -> navigateToUserDetailPageIfPossible(userId = post.creatorId)
            PostType.GROUP -> navigateToGroupDetailPageIfPossible(groupId = post.creatorId)
            PostType.FEED -> navigateToFeedDetailPageIfPossible(post = post)
            else -> Unit
        }
    }

    override fun onPostEdited(post: Post) {
        createOrEditPost(post = post)
    }

    /**
     * Selects the post's group first so the new post shows in the visible list, then starts the
     * upload. The "creating" notice is shown only for concept posts.
     */
    override fun onConceptPostCreatedOrEdited(post: Post) {
        updateSelectedGroupIdAndLoadPostsIfNeeded(groupId = post.groupId)
        createOrEditPost(post)
        if (post.isConcept) {
            view.notifyPostCreating()
        }
    }

    override fun onPostGroupNameClicked(post: Post) {
        // Only groups outside My Church can be chosen this way. An unknown group id is ignored.
        val group = getGroupsWithoutMyChurch().find { it._id == post.groupId } ?: return
        updateSelectedGroupAndMarkAllPostAsReadOfPreviousSelectedGroup(group = group)
    }

    override fun onGiveToCharitiesButtonClicked() {
        navigateToGivingTab()
    }

    override fun onGiveToFundraiserButtonClicked(fundraiser: PostFundraiser) {
        navigateToGivingTab(fundraiser = fundraiser)
    }

    override fun onSharePostInGroupClicked(group: Group, sharedPost: Post) {
        navigateToCreateOrEditPostPageIfPossible(group = group, sharedPost = sharedPost)
    }

    // Group detail delegate

    override fun onGroupDeleted(group: Group) {
        super<GroupDetailController.Delegate>.onGroupDeleted(group)
    }

    override fun onGroupLeft(group: Group) {
        super<GroupDetailController.Delegate>.onGroupLeft(group)
    }

    // Repository observers (GroupRepository)

    override fun onGroupsUpdated(
        oldGroups: List<Group>,
        newGroups: List<Group>,
        action: GroupRepository.GroupAction
    ) {
        updateSelectedGroupIdAndLoadPostsIfNeeded()
    }

    override fun onGroupMembersUpdated(groupId: String, groupMembers: List<GroupMember>) {
        super<GroupRepository.Observer>.onGroupMembersUpdated(groupId, groupMembers)
    }

    override fun onGroupUpdated(group: Group) {
        view.notifyDataChanged()
    }

    override fun onIsLoadingGroupsUpdated(user: User, isLoading: Boolean) {
        view.notifyDataChanged()
    }

    override fun onIsLoadingGroupMembersUpdated(groupId: String, isLoading: Boolean) {
        super<GroupRepository.Observer>.onIsLoadingGroupMembersUpdated(groupId, isLoading)
    }

    override fun onIsRequestingOrWithdrawingAccessUpdated(
        groupId: String,
        isRequestingOrWithdrawingAccess: Boolean,
        originalGroupMemberState: GroupMemberState?
    ) {
        super<GroupRepository.Observer>.onIsRequestingOrWithdrawingAccessUpdated(
            groupId,
            isRequestingOrWithdrawingAccess,
            originalGroupMemberState
        )
    }

    // Repository observers (PostRepository)

    override fun onPostsUpdated(groupId: String, posts: List<Post>) {
        view.notifyPostsUpdated(postsGroupId = groupId)
    }

    override fun onNumberOfUnreadPostsUpdated() {
        // Passes the whole current group list, not a single group.
        view.notifyNumberOfUnreadPostsUpdated(group = getGroups())
    }

    // Repository observers

    override fun onUsersUpdated(users: List<User>) {
        super<SignedInUserRepository.Observer>.onUsersUpdated(users)
    }

    override fun onSignedInUserUpdated(user: SignedInUser) {
        view.notifyDataChanged()
    }

    override fun onPostPlacedInGroupNotificationReceived(
        postNotificationPayload: PostNotificationPayload
    ) {
        // Reloads groups without the force flag and without changing the selection.
        refreshAllGroups()
    }

    // Lifecycle

    override fun onViewAppear() {
        // Observers are added here and again in onViewResume, and removed in both onViewDisappear
        // and onViewPause, so each visible phase starts with them added.
        super.onViewAppear()

        signedInUserRepository.addObserver(this)
        groupRepository.addObserver(this)
        postRepository.addObserver(this)

        // Re-resolves the selected group before any deep link is handled, so a deep link's own
        // selection runs later and wins.
        updateSelectedGroupIdAndLoadPostsIfNeeded()

        // Deep links are handled only on appear, not on resume.
        handleDeepLinkIfNeeded()
    }

    override fun onViewDisappear() {
        super.onViewDisappear()

        signedInUserRepository.removeObserver(this)
        groupRepository.removeObserver(this)
        postRepository.removeObserver(this)
    }

    override fun onViewResume() {
        super.onViewResume()

        signedInUserRepository.addObserver(this)
        groupRepository.addObserver(this)
        postRepository.addObserver(this)

        updateSelectedGroupIdAndLoadPostsIfNeeded()
    }

    override fun onViewPause() {
        super.onViewPause()

        signedInUserRepository.removeObserver(this)
        groupRepository.removeObserver(this)
        postRepository.removeObserver(this)
    }

    // Private helpers (navigate)

    private fun navigateToPostDetailPageIfPossible(
        post: Post,
        showComments: Boolean = false,
        createComment: Boolean = false
    ) {
        // Posts whose group is not in the current list do not open.
        val group = getGroups().find { it._id == post.groupId } ?: return

        view.navigateToPostDetailPage { controller ->
            controller as PostDetailController
            controller.showComments = showComments
            controller.createComment = createComment
            controller.group = group
            controller.post = post
        }
    }

    private fun navigateToUserDetailPageIfPossible(userId: String?) {
        if (userId == null) {
            return
        }

        view.navigateToUserDetailPage { controller ->
            controller as UserDetailController
            controller.userId = userId
            controller.closeAsModal = true
        }
    }

    private fun navigateToFeedDetailPageIfPossible(post: Post) {
        val feed = post.toFeed()
        // Opens when either a feed object or a creator id exists. The detail page gets both, and
        // either one may be null.
        if (feed == null && post.creatorId == null) {
            return
        }

        view.navigateToFeedDetailPage { controller ->
            controller as FeedDetailController
            controller.feedId = post.creatorId
            controller.feed = feed
        }
    }

    private fun navigateToGroupDetailPageIfPossible(
        groupId: String? = null,
        group: Group? = null,
        hasRequestedAccess: Boolean = false
    ) {
        // An explicit group wins over an id lookup. The detail controller below still gets the
        // arguments as passed, so when only groupId is given its group stays null even if it was
        // found here.
        val g = group ?: getGroups().find { it._id == groupId }

        // Returns only when nothing at all identifies the group. An id that is unknown locally
        // still opens the page.
        if (g == null && groupId == null) {
            return
        }

        // My Church and the home group have no detail page from here.
        if (g != null && (g.isMyChurch() || g.isHome())) {
            return
        }

        view.navigateToGroupDetailPage { controller ->
            controller as GroupDetailController
            controller.delegate = this
            controller.groupId = groupId
            controller.group = group
            controller.canGoToGroupOnTimeline = hasRequestedAccess
        }
    }

    private fun navigateToCreateOrEditPostPageIfPossible(
        group: Group? = null,
        post: Post? = null,
        postStyle: CreateOrEditPostView.PostStyle = CreateOrEditPostView.PostStyle.NORMAL,
        sharedPost: Post? = null
    ) {
        // Falls back to the selected group, but the lookup skips My Church, so with My Church
        // selected the page opens with no group.
        val groupId = group?._id ?: getSelectedGroup()?._id
        val g = getGroupsWithoutMyChurch().find { it._id == groupId }
        // A post being edited keeps its own shared post, which overrides the sharedPost argument.
        val s = post?.getSharedPost() ?: sharedPost

        view.navigateToCreateOrEditPostPage { controller ->
            controller as CreateOrEditPostController
            controller.group = g
            controller.post = post
            controller.postStyle = postStyle
            controller.sharedPost = s
        }
    }

    /**
     * Moves nothing through the view. It stores a Give deep link carrying the fundraiser id, or
     * null for general giving, and switches the shared active tab to Giving.
     */
    private fun navigateToGivingTab(fundraiser: PostFundraiser? = null) {
        deepLinkRepository.deepLink = Give(fundraiserId = fundraiser?._id)
        deepLinkRepository.activeTab = MainView.Tab.GIVING
    }

    // Private helpers (usecase)

    private fun loadPosts(group: Group, forceRefresh: Boolean = false) {
        // Posts load only once a home group is present in the list. Before that the call does
        // nothing.
        val homeGroup = getGroups().homeGroup
        if (homeGroup != null) {
            val postsInformation = postRepository.getPostsInformation(group._id)
            postRepository.loadPostsIfNeeded(
                group = group,
                homeGroup = homeGroup,
                fromDateTime = postsInformation.getLastCreatedAt(),
                refresh = forceRefresh,
                pdfUri = { pdf: RemotePdf ->
                    view.pdfUri(pdf)
                }
            )
        }
    }

    private fun refreshAllGroups(
        forceRefreshData: Boolean = false,
        selectGroupWithId: String? = null
    ) {
        // Runs off the main thread. The flag is set before loading so the next selection pass sees
        // it, for example the one triggered by onGroupsUpdated.
        launchWithSupervisorScope(Dispatchers.IO) {
            this@MyChurchController.forceRefreshData = forceRefreshData
            // Failed notifications are marked read using the group list from before the reload.
            notificationRepository.markFailedNotificationsAsRead(groups = getGroups())
            groupRepository.loadGroupsIfAllowed()
            // Selection happens only after loadGroupsIfAllowed returns, so the requested id can be
            // checked against the fresh list.
            if (selectGroupWithId != null) {
                updateSelectedGroupIdAndLoadPostsIfNeeded(groupId = selectGroupWithId)
            }
        }
    }

    private fun createOrEditPost(post: Post) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                // Resets upload state so a retry starts clean, then publishes it so the post shows
                // as uploading at once.
                var updatedPost = post.copy(
                    hasStartedUploading = true,
                    compressProgressByMedia = emptyMap(),
                    uploadProgress = 0,
                    exception = null
                )
                postRepository.notifyPostUpdated(updatedPost)
                // Each media item's progress is merged into the map keyed by media and
                // republished. The closure reassigns updatedPost, so the post later sent to
                // createOrEditPost carries the last progress seen.
                val onCompressProgressUpdated: (Media, Int) -> Unit = { media, progress ->
                    updatedPost = updatedPost.copy(compressProgressByMedia = updatedPost.compressProgressByMedia + (media to progress))
                    postRepository.notifyPostUpdated(updatedPost)
                }
                val pictures = view.localImagesToFiles(
                    cacheType = CacheType.POST_MEDIA,
                    localImages = updatedPost.localImages,
                    onCompressProgressUpdated = onCompressProgressUpdated
                )
                val videos = view.localVideosToFiles(
                    cacheType = CacheType.POST_MEDIA,
                    localVideos = updatedPost.localVideos,
                    onCompressProgressUpdated = onCompressProgressUpdated
                )
                val pdfs = view.localPdfsToFiles(
                    cacheType = CacheType.POST_MEDIA,
                    localPdfs = updatedPost.localPdfs,
                    onCompressProgressUpdated = onCompressProgressUpdated
                )
                // Each video and PDF counts its file plus its thumbnail.
                val totalSize = pictures.sumOf { it.length() } +
                    videos.sumOf { it.file.length() + it.thumbnailFile.length() } +
                    pdfs.sumOf { it.file.length() + it.thumbnailFile.length() }
                val maxSize = 50_000_000L
                // Limit is 50,000,000 on the summed lengths. Over the limit, these cases apply.
                // Two pictures throw FilesTooLargeException. One picture plus one video also
                // throws FilesTooLargeException, via the second check. One picture plus one PDF,
                // or a single video, throws FileTooLargeException.
                if (totalSize > maxSize) {
                    if (pictures.size > 1 || videos.size > 1 || pdfs.size > 1) {
                        throw FilesTooLargeException()
                    } else if (pictures.size + videos.size > 1) {
                        throw FilesTooLargeException()
                    } else {
                        throw FileTooLargeException()
                    }
                }
                // Compressed files stay in the POST_MEDIA cache until this upload finishes, then
                // the cache is cleared if allowed.
                postRepository.createOrEditPost(updatedPost, pictures, videos, pdfs)
                cleanPostMediaCacheIfPossible()
            } catch (e: Exception) {
                // Any failure, including the size exceptions, is attached to the original post
                // passed in. Its progress fields therefore fall back to that post's values, and
                // the view can offer Try again.
                e.printStackTrace()
                postRepository.notifyPostUpdated(
                    post = post.copy(exception = e)
                )
                cleanPostMediaCacheIfPossible()
            }
        }
    }

    private fun deletePost(post: Post) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                // A failed delete leaves the post in place with the error attached rather than
                // removing it.
                postRepository.deletePost(post = post)
            } catch (e: Exception) {
                postRepository.notifyPostUpdated(
                    post = post.copy(exception = e)
                )
            }
        }
    }

    private fun requestOrWithdrawAccessToGroup(sharedGroup: SharedGroup) {
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                // State NONE means no request exists, so access is requested. Any other state
                // withdraws the request.
                if (sharedGroup.groupMemberState == GroupMemberState.NONE) {
                    groupRepository.requestAccess(groupId = sharedGroup.id)
                    // For a group where isStart() holds, the message says the user was added
                    // instead of that access was requested.
                    val type = if (sharedGroup.isStart()) {
                        InformationMessageType.ADDED_TO_GROUP
                    } else {
                        InformationMessageType.GROUP_ACCESS_REQUESTED
                    }
                    view.notifyInformationMessage(
                        informationMessageType = type,
                        parameters = *arrayOf(sharedGroup.name)
                    )
                } else {
                    groupRepository.withdrawAccessRequest(groupId = sharedGroup.id)
                    view.notifyInformationMessage(
                        informationMessageType = InformationMessageType.GROUP_ACCESS_REQUEST_WITHDRAWN,
                        parameters = *arrayOf(sharedGroup.name)
                    )
                }
            } catch (e: Exception) {
                // Any failure of the request or withdrawal goes to the base controller's error
                // handling. No message is shown.
                onErrorOccurred(DonkeyError(e))
            }
        }
    }

    // Private helpers

    private fun cleanPostMediaCacheIfPossible() {
        // Keeps cached media while any concept or edited post may still need it for an upload or
        // retry.
        if (postRepository.hasConceptOrEditedPosts) {
            return
        }
        view.cleanMediaCache(cacheType = CacheType.POST_MEDIA)
    }

    private fun cancelNotificationsIfNeeded() {
        // Each granted or denied access payload clears both its own notification and its group's
        // notification.
        deepLinkRepository.userAccessGrantedToGroupNotificationPayloads.forEach {
            view.cancelNotification(it.notificationId)
            view.cancelNotification(it.groupNotificationId)
        }

        deepLinkRepository.userAccessDeniedToGroupNotificationPayloads.forEach {
            view.cancelNotification(it.notificationId)
            view.cancelNotification(it.groupNotificationId)
        }

        // The lists are emptied so the same notifications are not cancelled again on the next
        // appear.
        deepLinkRepository.userAccessGrantedToGroupNotificationPayloads = emptyList()
        deepLinkRepository.userAccessDeniedToGroupNotificationPayloads = emptyList()
    }

    private fun handleDeepLinkIfNeeded() {
        val deepLink = deepLinkRepository.deepLink
        // The three group-centred links reload groups and then select the linked group.
        // Post-placed links reload posts of the default group and of the linked group.
        when (deepLink) {
            is UserAddedToGroupNotification -> {
                refreshAllGroups(selectGroupWithId = deepLink.payload.group._id)
            }
            is UserAccessGrantedToGroupNotification -> {
                refreshAllGroups(selectGroupWithId = deepLink.payload.groupId)
            }
            is SharePost -> {
                refreshAllGroups(selectGroupWithId = deepLink.group._id)
            }
            else -> {
                // For this link type the payload's _id is used as the group id to find.
                val groupIdToLoadPosts = if (deepLink is PostsPlacedInGroupNotification) {
                    deepLink.payload._id
                } else {
                    null
                }
                val groupToLoadPosts = getGroups().find { it._id == groupIdToLoadPosts }
                // Nothing loads when the linked group is not in the current list.
                if (groupToLoadPosts != null) {
                    refreshPostsOfDefaultSelectedGroup()
                    loadPosts(group = groupToLoadPosts, forceRefresh = true)
                }
            }
        }

        // Notifications are cancelled and the deep link is cleared in every case, so each link is
        // handled only once.
        cancelNotificationsIfNeeded()
        deepLinkRepository.deepLink = null
    }

    private fun isPostRead(post: Post): Boolean {
        val isRead = notificationRepository.isRead(post = post)
        // A group with all posts read makes each of its posts count as read. Without a matching
        // group, only the notification repository decides.
        val groupOfPost = getGroups().find {
            it._id == post.groupId
        } ?: return isRead
        return isRead || groupOfPost.hasReadAllPosts
    }

    private fun markPostAsReadIfNeeded(post: Post) {
        notificationRepository.markPostAsReadIfNeeded(post = post)
        // Only posts that came from a post-placed notification have system notifications to
        // cancel, both the post's and its group's.
        if (post.postPlacedInGroupNotificationId == null) {
            return
        }
        val groupOfPost = getGroups().find {
            it._id == post.groupId
        } ?: return
        view.cancelNotification(id = post.notificationId)
        view.cancelNotification(id = groupOfPost.notificationId)
    }

    private fun markAllPostsAsRead(group: Group) {
        notificationRepository.markAllPostsAsReadIfNeeded(group = group)
        val postsInformation = postsInformation(group = group)
        val unreadPosts = postsInformation.getUnreadPosts()
        // When no posts are unread, even the group notification is left alone.
        if (unreadPosts.isEmpty()) {
            return
        }
        unreadPosts.forEach {
            view.cancelNotification(id = it.notificationId)
        }
        view.cancelNotification(group.notificationId)
    }

    private fun refreshPostsOfDefaultSelectedGroup() {
        val defaultGroup = getDefaultSelectedGroup() ?: return
        loadPosts(group = defaultGroup, forceRefresh = true)
    }

    private fun updateSelectedGroupAndMarkAllPostAsReadOfPreviousSelectedGroup(group: Group) {
        // The previous group is captured before the switch, because the selection changes in the
        // next step.
        val previousSelectedGroup = getSelectedGroup()
        updateSelectedGroupIdAndLoadPostsIfNeeded(groupId = group._id)
        // Marks the previous group only when it differs from the new one and is not My Church.
        if (previousSelectedGroup != null &&
            previousSelectedGroup._id != group._id &&
            !previousSelectedGroup.isMyChurch()) {
            markAllPostsAsRead(group = previousSelectedGroup)
        }
    }

    private fun updateSelectedGroupIdAndLoadPostsIfNeeded(groupId: String? = null) {
        updateSelectedGroupId(groupId = groupId)
        val selectedGroup = getSelectedGroup() ?: return
        val postsInformation = postsInformation(group = selectedGroup)
        val hasFetchedAtLeastOneTime = postsInformation.hasFetchedAtLeastOneTime
        val hasUnreadPosts = selectedGroup.hasUnreadPosts
        val isLocallyUpdated = selectedGroup.isLocallyUpdated
        // Only redraws when no force is pending, posts were fetched before, and the group is
        // either locally updated or has no unread posts. Example: fetched, no unread, flag false
        // means notify only. Unread posts mean a load with refresh.
        if (!forceRefreshData && hasFetchedAtLeastOneTime && (isLocallyUpdated || !hasUnreadPosts)) {
            view.notifyDataChanged()
        } else {
            // A never-fetched group loads without refresh, since there is nothing to refresh yet.
            // Example: fetched with the flag true gives true, not fetched gives false.
            val forceRefresh = hasFetchedAtLeastOneTime && (hasUnreadPosts || forceRefreshData)
            loadPosts(group = selectedGroup, forceRefresh = forceRefresh)
        }
        // The force request lasts for one pass only.
        forceRefreshData = false
    }

    private fun isGroupIdStillAvailable(groupId: String?): Boolean {
        return getGroups().map { it._id }.contains(groupId)
    }

    private fun updateSelectedGroupId(groupId: String? = null) {
        // Without an argument, the stored id is checked again. If it is null, or groups have
        // finished loading and it is no longer present, it falls back to the default group. While
        // loading, a missing id is kept, so the selection survives a reload in progress.
        var updatedId = groupId ?: getSelectedGroupId()
        val isGroupIdStillAvailable = isGroupIdStillAvailable(updatedId)
        if (updatedId == null || (!isLoadingGroups() && !isGroupIdStillAvailable)) {
            updatedId = getDefaultSelectedGroup()?._id
        }
        // Written back even when unchanged, and the view is redrawn every time.
        setSelectedGroupId(updatedId)
        view.notifyDataChanged()
    }

    private fun getSelectedGroupId(): String? {
        return groupRepository.selectedMyChurchGroupId
    }

    private fun setSelectedGroupId(groupId: String?) {
        groupRepository.selectedMyChurchGroupId = groupId
    }

    private fun getSelectedGroup(): Group? {
        return getGroups().find {
            // Matches against the stored id, so a stale id returns null.
            it._id == getSelectedGroupId()
        }
    }

    private fun getHasPermissionToCreatePostsInAtLeastOneGroup(): Boolean {
        return getGroupsWithoutMyChurch().any { it.canCreatePosts }
    }

    private fun getCanSeeGroups(): Boolean {
        // With no signed-in user, groups are hidden.
        return signedInUserRepository.signedInUser?.canSeeGroups ?: false
    }

    private fun getDefaultSelectedGroup(): Group? {
        // With exactly one ordinary group, that group's home group is the default. Otherwise My
        // Church is the default.
        return if (getHasOnlyOneGroup()) {
            getGroups().homeGroup
        } else {
            getMyChurchGroup()
        }
    }

    private fun getGroups(): List<Group> {
        // With exactly one ordinary group, My Church is left out of every list this controller
        // shows. Example: one group gives a list of size 1, two groups give both groups plus My
        // Church.
        return if (getHasOnlyOneGroup()) {
            getGroupsWithoutMyChurch()
        } else {
            groupRepository.groupsWithMyChurch
        }
    }

    private fun getGroupsWithoutMyChurch(): List<Group> {
        return groupRepository.groupsWithoutMyChurch
    }

    private fun getHasOnlyOneGroup(): Boolean {
        return groupRepository.groupsWithoutMyChurch.size == 1
    }

    private fun getMyChurchGroup(): Group? {
        // Returns null whenever the one-group rule removed My Church from the list.
        return getGroups().myChurchGroup
    }

    private fun handleSharedGroupAction(sharedGroup: SharedGroup) {
        // Approved members jump to the group, which is ignored if it is not in the list yet. Any
        // other state toggles the access request.
        if (sharedGroup.groupMemberState == GroupMemberState.APPROVED) {
            val group = getGroupsWithoutMyChurch().find { it._id == sharedGroup.id } ?: return
            onGroupSelected(group)
        } else {
            requestOrWithdrawAccessToGroup(sharedGroup = sharedGroup)
        }
    }
}

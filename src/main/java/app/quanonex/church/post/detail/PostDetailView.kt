/*
 * Defines the contract between the post detail screen and the object that drives it. The view
 * reads everything it shows through DataSource and reports each tap or text edit through Delegate.
 * In return it is told to navigate, show PDF download progress, or ask the user to confirm a
 * deletion. Each navigation call hands over a configurator function that sets up the destination
 * before it is shown.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.model.Church
import app.quanonex.church.model.Comment
import app.quanonex.church.model.Group
import app.quanonex.church.model.Media
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.PostType
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.post.SharedGroup

import com.bumptech.glide.load.model.GlideUrl

interface PostDetailView : DonkeyView {

    /**
     * Screen state is always pulled from here rather than held in the view, so these must be
     * assigned before the view renders.
     */
    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack(animated: Boolean)

    /**
     * The configurator receives the destination as Any and must cast it itself.
     * UserDetailControllerConfigurator, for example, casts to UserDetailController and sets
     * userId, user and closeAsModal, so passing it to the wrong page throws ClassCastException.
     */
    fun navigateToFeedDetailPage(configurator: (Any) -> Unit)
    fun navigateToDiscoverGroupsButtonPage()
    /**
     * showKeyboard tells the comments section whether to open ready for typing.
     */
    fun navigateToCommentsSections(showKeyboard: Boolean)
    fun navigateToCreateOrEditPostPage(configurator: (Any) -> Unit)
    fun navigateToGroupDetailPage(configurator: (Any) -> Unit)
    fun navigateToFullscreenMediaGalleryPage(configurator: (Any) -> Unit)
    fun navigateToPostDetailPage(configurator: (Any) -> Unit)
    fun navigateToUserDetailPage(configurator: (Any) -> Unit)
    fun navigateToReportUGCPage(configurator: (Any) -> Unit)

    /**
     * Download progress, completion and failure are each reported for the specific RemotePdf
     * involved.
     */
    fun notifyDownloadPdfProgressUpdated(pdf: RemotePdf)
    fun notifyDownloadPdfCompleted(pdf: RemotePdf)
    fun notifyDownloadPdfFailed(pdf: RemotePdf, exception: Exception)

    /**
     * Suspends the calling coroutine until the user answers the confirmation prompt.
     */
    suspend fun confirmDeleteComment(): Boolean
    suspend fun confirmDeletePost(): Boolean

    /**
     * Each payload is nullable, so callers must handle its absence.
     */
    val postNotificationPayload: PostNotificationPayload?
    val commentNotificationPayload: CommentNotificationPayload?
    val groupNotificationPayload: GroupNotificationPayload?

    interface DataSource {
        fun church(): Church
        // Both group and post may be null here, unlike church.
        fun group(): Group?
        fun post(): Post?
        fun postType(): PostType
        fun comments(): List<Comment>
        fun groupsWithPermissionToCreatePosts(): List<Group>
        fun canEditOrDeletePost(): Boolean
        fun canShowOriginalPost(): Boolean
        fun canReportUGC(): Boolean
        fun canCreateOrEditComment(): Boolean
        fun isEditingComment(): Boolean
        fun commentMessage(): String
        // Null means no comment is highlighted.
        fun highlightedCommentId(): String?
        fun isLoading(): Boolean
        fun isLoadingComments(): Boolean
        fun isDeletingPost(): Boolean
        fun isCreatingOrUpdatingComment(): Boolean
        fun isKeyboardVisible(): Boolean

        // Returns null when no URL is available for the key.
        fun fileUrl(key: String): GlideUrl?
        fun sharePostUrl(post: Post): String
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onMediaButtonClicked(media: Media)
        fun onShowMoreMediaButtonClicked(media: Media)
        fun onWebLinkPreviewButtonClicked(response: LinkPreviewResponse)
        fun onGiveToFundraiserButtonClicked(fundraiser: PostFundraiser)
        fun onGiveToCharitiesButtonClicked()
        fun onDeletePostButtonClicked()
        fun onEditPostButtonClicked()
        fun onReportUGCButtonClicked()

        fun onShowOriginalPostButtonClicked(post: Post)
        fun onSharedGroupButtonClicked(sharedGroup: SharedGroup)
        fun onSharedGroupActionButtonClicked(sharedGroup: SharedGroup)
        fun onSharedDiscoverGroupsButtonClicked()
        fun onSharePostCreatorInfoClicked(post: Post)
        fun onSharePostGroupNameClicked(post: Post)
        fun onSharePostInGroupClicked(group: Group, post: Post)

        fun onCreatorInfoClicked()
        fun onGroupNameClicked()
        fun onCommentCreatorClicked(comment: Comment)
        fun onEditCommentClicked(comment: Comment)
        fun onDeleteCommentClicked(comment: Comment)
        fun onCreateOrEditCommentButtonClicked()
        fun onCancelEditCommentClicked()
        /**
         * Called with the full current text, not a single edit.
         */
        fun onCommentMessageChanged(message: String)

        fun onRefresh()
    }
}

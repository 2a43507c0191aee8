/*
 * Declares the contract between the my-church screen and whatever drives it: the view offers
 * navigation and notification calls, pulls its state through a DataSource and reports user actions
 * through a Delegate, both held as mutable properties. The posts page holder reads per-group posts
 * and loading flags from the DataSource and calls Delegate methods such as onLoadMorePosts,
 * onRefreshPosts and onPostRead as the user scrolls or pulls down.
 */
package app.quanonex.church.main.mychurch

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.model.Church
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.PostsInformation
import app.quanonex.church.post.SharedGroup
import com.bumptech.glide.load.model.GlideUrl

interface MyChurchView : DonkeyView {
    fun navigateToCreateGroupPage()
    /**
     * Callbacks are typed (Any) -> Unit, so whoever receives a value through one must cast it.
     */
    fun navigateToCreateOrEditPostPage(callback: (Any) -> Unit)
    fun navigateToDiscoverPage()
    fun navigateToFeedDetailPage(callback: (Any) -> Unit)
    fun navigateToGroupDetailPage(callback: (Any) -> Unit)
    fun navigateToPostDetailPage(callback: (Any) -> Unit)
    fun navigateToUserDetailPage(callback: (Any) -> Unit)
    fun notifyNumberOfUnreadPostsUpdated(group: List<Group>)
    fun notifyPostCreating()
    fun notifyPostsUpdated(postsGroupId: String)
    /**
     * Both are non-null vars, so an implementation must hold a value for each before first access.
     */
    var dataSource: DataSource
    var delegate: Delegate

    interface Delegate {
        fun onCommentsClicked(post: Post)
        fun onCreateCommentClicked(post: Post)
        fun onCreateGroupButtonClicked()
        fun onCreatePostButtonClicked()
        fun onCreatePostWithMediaButtonClicked()
        fun onCreatePostWithPdfButtonClicked()
        fun onDeletePostButtonClicked(post: Post)
        fun onDiscoverButtonClicked()
        fun onEditPostButtonClicked(post: Post)
        fun onGiveToCharitiesButtonClicked()
        fun onGiveToFundraiserButtonClicked(fundraiser: PostFundraiser)
        fun onGroupSelected(group: Group)
        fun onGroupTitleClicked()
        /**
         * Called by the posts page holder's endless scroll listener with the group it was last
         * updated with.
         */
        fun onLoadMorePosts(group: Group)
        fun onPostCreatorInfoClicked(post: Post)
        fun onPostGroupNameClicked(post: Post)
        /**
         * The posts page holder calls this for the first visible post on every downward scroll
         * event, so the same post can be reported many times.
         */
        fun onPostRead(post: Post)
        fun onPostSelected(post: Post)
        fun onRefreshPosts(group: Group)
        fun onSharePostInGroupClicked(group: Group, post: Post)
        fun onSharedGroupActionButtonClicked(sharedGroup: SharedGroup)
        fun onSharedGroupButtonClicked(sharedGroup: SharedGroup)
        fun onTryAgainButtonClicked(post: Post)
        fun onWebLinkPreviewButtonClicked(linkPreview: LinkPreviewResponse)
    }

    interface DataSource {
        fun canCreatePosts(group: Group): Boolean
        fun canSeeGroups(): Boolean
        fun church(): Church
        fun defaultSelectedGroup(): Group?
        fun fileUrl(key: String?): GlideUrl?
        fun group(groupId: String?): Group?
        fun groups(): List<Group>
        fun groupsWithPermissionToCreatePosts(): List<Group>
        /**
         * Read by the posts page holder to decide whether an already running refresh indicator
         * keeps spinning.
         */
        fun isLoadingGroups(): Boolean
        fun isRead(post: Post): Boolean
        fun myChurchGroup(): Group?
        fun postsInformation(group: Group): PostsInformation?
        fun selectedGroup(): Group?
        fun sharePostUrl(post: Post): String
    }
}

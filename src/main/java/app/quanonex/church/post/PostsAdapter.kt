/*
 * Shows a list of posts in a RecyclerView, picks a row layout for each post's row type, and binds
 * rows to data from a data source and callbacks from a delegate. updateWith diffs the current list
 * against the new one, replaces the list, then dispatches the changes. For each changed post the
 * diff callback returns a Change holding the old and new post. The payload overload of
 * onBindViewHolder compares their fields and refreshes only the affected parts of the row. Both
 * dataSource and delegate must be set before rows bind, because binding returns early without
 * them.
 */
package app.quanonex.church.post

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.main.mychurch.MyChurchView
import app.quanonex.church.model.Change
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.imagesAndVideos
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.post.rows.PostBaseRowViewHolder
import app.quanonex.church.post.rows.PostCharitiesRowViewHolder
import app.quanonex.church.post.rows.PostFundraiserRowViewHolder
import app.quanonex.church.post.rows.PostImageAndVideoRowViewHolder
import app.quanonex.church.post.rows.PostLinkPreviewRowViewHolder
import app.quanonex.church.post.rows.PostLoadingRowViewHolder
import app.quanonex.church.post.rows.PostMessageRowViewHolder
import app.quanonex.church.post.rows.PostPdfRowViewHolder
import app.quanonex.church.post.rows.PostRowType
import app.quanonex.church.post.rows.PostSharedDiscoverGroupsRowViewHolder
import app.quanonex.church.post.rows.PostSharedGroupRowViewHolder
import app.quanonex.church.post.rows.PostSharedPostRowViewHolder
import app.quanonex.church.post.rows.rowType

/**
 * The layout resource id also serves as the view type, so getItemViewType and onCreateViewHolder
 * must list the same ids. For example, a post whose rowType is PDFS maps to row_post_pdf, which is
 * inflated and wrapped in a PostPdfRowViewHolder.
 */
class PostsAdapter : RecyclerView.Adapter<BetterViewHolder>() {

    /**
     * Compares two post snapshots for DiffUtil: rows match by _id, and contents match by Post
     * equality.
     */
    class PostListDiffUtilCallback(private val oldItems: List<Post>, private val newItems: List<Post>) : DiffUtil.Callback() {

        /**
         * getOrNull turns an out-of-range position into null instead of throwing.
         */
        private fun item(oldItemPosition: Int): Post? {
            return oldItems.getOrNull(oldItemPosition)
        }

        private fun newItem(newItemPosition: Int): Post? {
            return newItems.getOrNull(newItemPosition)
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A post whose _id stays the same keeps its row and gets a change notification instead
            // of a remove plus an insert, even if its other fields differ.
            return item(oldItemPosition)?._id == newItem(newItemPosition)?._id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Depends on Post's equals. When this returns false for matching ids, DiffUtil asks
            // getChangePayload for the payload of the change notification.
            return item(oldItemPosition) == newItem(newItemPosition)
        }

        override fun getOldListSize() = oldItems.size

        override fun getNewListSize() = newItems.size

        /**
         * Wraps the old and new post so the payload bind can see which fields differ. If either
         * position is out of range, it returns null, which leads to a change without a payload and
         * so a full bind.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return Change(
                    item(oldItemPosition) ?: return null,
                    newItem(newItemPosition) ?: return null
            )
        }

    }

    /**
     * Supplies the church, the groups, file URLs and read state during binding. If it is null,
     * rows are not bound.
     */
    var dataSource: MyChurchView.DataSource? = null
    /**
     * Receives every row action. If it is null, full binds return before any listener is set.
     */
    var delegate: MyChurchView.Delegate? = null

    /**
     * Called with the group and post that were captured at the row's last full bind.
     */
    var onSharePostButtonClicked: ((Group, Post) -> Unit)? = null

    /**
     * Set only by updateWith. Rows are drawn highlighted only while this is false.
     */
    private var isGroupSelectedOnTimeline: Boolean = false

    /**
     * Rows index into this list. updateWith replaces its contents before dispatching updates, so
     * binds that follow read the new posts.
     */
    val posts = mutableListOf<Post>()

    override fun getItemCount() = posts.size

    override fun getItemViewType(position: Int): Int {
        // A position with no post, or a row type not listed, falls through to the message layout.
        val layoutId = when (val rowType: PostRowType? = posts.getOrNull(position)?.let { it.rowType }) {
            PostRowType.LOADING -> R.layout.row_loading
            PostRowType.IMAGES_AND_VIDEOS -> R.layout.row_post_images_and_videos
            PostRowType.PDFS -> R.layout.row_post_pdf
            PostRowType.LINK_PREVIEWS -> R.layout.row_post_link_preview
            PostRowType.CHARITIES -> R.layout.row_post_charities
            PostRowType.FUNDRAISER -> R.layout.row_post_fundraiser
            PostRowType.SHARED_POST -> R.layout.row_post_shared_post
            PostRowType.SHARED_GROUP -> R.layout.row_post_shared_group
            PostRowType.SHARED_DISCOVER_GROUPS -> R.layout.row_post_shared_discover_groups
            else -> R.layout.row_post_message
        }
        return layoutId
    }

    /**
     * viewType is the layout id that getItemViewType returned, so it is inflated directly. Any id
     * not listed gets a message row holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        val viewHolder = when (viewType) {
            R.layout.row_loading -> PostLoadingRowViewHolder(view)
            R.layout.row_post_images_and_videos -> PostImageAndVideoRowViewHolder(view)
            R.layout.row_post_pdf -> PostPdfRowViewHolder(view)
            R.layout.row_post_link_preview -> PostLinkPreviewRowViewHolder(view)
            R.layout.row_post_charities -> PostCharitiesRowViewHolder(view)
            R.layout.row_post_fundraiser -> PostFundraiserRowViewHolder(view)
            R.layout.row_post_shared_post -> PostSharedPostRowViewHolder(view)
            R.layout.row_post_shared_group -> PostSharedGroupRowViewHolder(view)
            R.layout.row_post_shared_discover_groups -> PostSharedDiscoverGroupsRowViewHolder(view)
            else -> PostMessageRowViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: BetterViewHolder, position: Int) {
        // Rows such as the loading row have no post callbacks, so only their click listener is
        // cleared.
        if (viewHolder !is PostBaseRowViewHolder) {
            viewHolder.setOnClickListener(null)
            return
        }
        // Any missing dependency, post or group ends the bind here, and the holder keeps whatever
        // it showed before.
        val delegate = delegate ?: return
        val dataSource = dataSource ?: return
        val church = dataSource.church()
        val post = posts.getOrNull(position) ?: return
        val group = dataSource.group(post.groupId) ?: return
        viewHolder.setOnClickListener {
            // Read at click time, because a payload rebind keeps this listener for newer contents
            // and rows move. Ignore clicks for an invalid position
            val position = viewHolder.adapterPosition
            if (position != -1) {
                posts.getOrNull(position)?.let(delegate::onPostSelected)
            }
        }
        // The delegate callbacks below are method references, so they stay valid across payload
        // rebinds that do not reassign them.
        viewHolder.onCreatorInfoClicked = delegate::onPostCreatorInfoClicked
        viewHolder.onNavigateToGroupClicked = delegate::onPostGroupNameClicked
        viewHolder.onCommentsButtonClicked = delegate::onCommentsClicked
        viewHolder.onCreateCommentButtonClicked = delegate::onCreateCommentClicked
        // Captures the group and post of this bind. The payload path does not reassign this
        // lambda.
        viewHolder.onShareButtonClicked = { onSharePostButtonClicked?.invoke(group, post) }
        viewHolder.onDeletePostButtonClicked = delegate::onDeletePostButtonClicked
        viewHolder.onEditPostButtonClicked = delegate::onEditPostButtonClicked
        viewHolder.onTryAgainButtonClicked = delegate::onTryAgainButtonClicked
        // The shared parts of the row (creator, message, read state and highlight) are bound
        // first. The type-specific content follows.
        viewHolder.updateWith(church, post, dataSource::fileUrl, markedAsRead = dataSource.isRead(post), highlighted = !isGroupSelectedOnTimeline)
        if (viewHolder is PostImageAndVideoRowViewHolder) viewHolder.updateWith(post, dataSource::fileUrl)
        else if (viewHolder is PostPdfRowViewHolder) viewHolder.updateWith(post, dataSource::fileUrl)
        else if (viewHolder is PostLinkPreviewRowViewHolder) {
            viewHolder.onLinkPreviewButtonClicked = delegate::onWebLinkPreviewButtonClicked
            viewHolder.updateWith(post)
        } else if (viewHolder is PostCharitiesRowViewHolder) viewHolder.onGiveToCharitiesButtonClicked = delegate::onGiveToCharitiesButtonClicked
        else if (viewHolder is PostFundraiserRowViewHolder) {
            // Without a fundraiser, the bind stops before the give button callback is assigned.
            val fundraiser = post.fundraiser ?: return
            viewHolder.onGiveToFundraiserButtonClicked = delegate::onGiveToFundraiserButtonClicked
            viewHolder.updateWith(fundraiser, dataSource::fileUrl)
        } else if (viewHolder is PostSharedPostRowViewHolder) {
            viewHolder.onWebLinkPreviewButtonClicked = delegate::onWebLinkPreviewButtonClicked
            viewHolder.onGiveToCharitiesButtonClicked = delegate::onGiveToCharitiesButtonClicked
            viewHolder.onGiveToFundraiserButtonClicked = delegate::onGiveToFundraiserButtonClicked
            viewHolder.onSharedGroupButtonClicked = delegate::onSharedGroupButtonClicked
            viewHolder.onSharedGroupActionButtonClicked = delegate::onSharedGroupActionButtonClicked
            viewHolder.onSharedDiscoverGroupsButtonClicked = delegate::onDiscoverButtonClicked
            viewHolder.updateWith(church, post, dataSource::fileUrl)
        } else if (viewHolder is PostSharedGroupRowViewHolder) {
            viewHolder.onSharedGroupClicked = delegate::onSharedGroupButtonClicked
            viewHolder.onActionButtonClicked = delegate::onSharedGroupActionButtonClicked
            viewHolder.updateWith(post.sharedGroup, dataSource::fileUrl)
        } else if (viewHolder is PostSharedDiscoverGroupsRowViewHolder) {
            viewHolder.onDiscoverGroupsButtonClicked = delegate::onDiscoverButtonClicked
        }
    }

    /**
     * Gets the Change payloads that the diff produced for rows whose ids match but whose contents
     * differ.
     */
    override fun onBindViewHolder(viewHolder: BetterViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payloads, the base implementation forwards to the full bind above.
            super.onBindViewHolder(viewHolder, position, payloads)
        } else {
            // Only the last payload is used. The casts throw if the payload is not a Change of
            // Post values.
            val change = payloads.last() as Change<*>
            val previousPost = change.oldData as Post
            val updatedPost = change.newData as Post
            // Rows that are not post rows fall back to the base behaviour, which means a full
            // bind.
            if (viewHolder !is PostBaseRowViewHolder) {
                super.onBindViewHolder(viewHolder, position, payloads)
                return
            }
            // Unlike the full bind, this path needs only the data source, because listeners from
            // the last full bind are kept.
            val dataSource = dataSource ?: return
            val church = dataSource.church()
            // The posted-at time is refreshed on every payload bind, whichever fields changed.
            viewHolder.updatePostedAt(updatedPost)
            if (previousPost.creatorName != updatedPost.creatorName || previousPost.creatorId != updatedPost.creatorId || previousPost.creatorImage != updatedPost.creatorImage) viewHolder.updatePostCreator(updatedPost, dataSource::fileUrl)
            // A new notification id marks the row as read without consulting dataSource.isRead.
            if (previousPost.postPlacedInGroupNotificationId != updatedPost.postPlacedInGroupNotificationId) viewHolder.updateMarkedAsRead(markedAsRead = true)
            // Any change in draft, editing, compression, upload or error state redraws the concept
            // view from the new post.
            if (previousPost.isConcept != updatedPost.isConcept
                    || previousPost.isEditing != updatedPost.isEditing
                    || previousPost.compressProgressByMedia != updatedPost.compressProgressByMedia
                    || previousPost.uploadProgress != updatedPost.uploadProgress
                    || previousPost.exception != updatedPost.exception) viewHolder.updateConceptView(updatedPost)
            if (previousPost.numberOfComments != updatedPost.numberOfComments) viewHolder.updateNumberOfComments(updatedPost)
            if (previousPost.message != updatedPost.message) viewHolder.updateMessage(church, updatedPost)
            // Each media check below applies only when the holder has the matching row type, so at
            // most one of them runs for a given row.
            if (viewHolder is PostImageAndVideoRowViewHolder && previousPost.imagesAndVideos != updatedPost.imagesAndVideos) viewHolder.updateWith(updatedPost, dataSource::fileUrl)
            if (viewHolder is PostPdfRowViewHolder && (previousPost.pdfs != updatedPost.pdfs || previousPost.localPdfs != updatedPost.localPdfs)) viewHolder.updateWith(updatedPost, dataSource::fileUrl)
            if (viewHolder is PostLinkPreviewRowViewHolder && previousPost.linkPreviews != updatedPost.linkPreviews) viewHolder.updateWith(updatedPost)
            // A fundraiser that became null ends the payload bind here and keeps the old
            // fundraiser view.
            if (viewHolder is PostFundraiserRowViewHolder && previousPost.fundraiser != updatedPost.fundraiser) {
                val fundraiser = updatedPost.fundraiser ?: return
                viewHolder.updateWith(fundraiser, dataSource::fileUrl)
            }
            // Shared-post content is compared through getSharedPost, and the whole shared-post
            // view is rebound with the church when it differs.
            if (viewHolder is PostSharedPostRowViewHolder && previousPost.getSharedPost() != updatedPost.getSharedPost()) viewHolder.updateWith(church, updatedPost, dataSource::fileUrl)
            if (viewHolder is PostSharedGroupRowViewHolder && previousPost.sharedGroup != updatedPost.sharedGroup) viewHolder.updateWith(updatedPost.sharedGroup, dataSource::fileUrl)
        }
    }

    /**
     * Lets post rows clear their state before the holder is reused for another position.
     */
    override fun onViewRecycled(viewHolder: BetterViewHolder) {
        if (viewHolder !is PostBaseRowViewHolder) return
        viewHolder.prepareForReuse()
    }

    /**
     * The flag is stored before dispatch so that rows rebound by this update use the new highlight
     * state.
     */
    fun updateWith(newPosts: List<Post>, isGroupSelectedOnTimeline: Boolean) {
        this.isGroupSelectedOnTimeline = isGroupSelectedOnTimeline
        // Copies the list before diffing, because the next lines clear and refill the same list
        // that the callback would otherwise read as the old items. The diff runs on the calling
        // thread.
        val diffResult = DiffUtil.calculateDiff(PostListDiffUtilCallback(posts.toMutableList(), newPosts))
        posts.clear()
        posts.addAll(newPosts)
        // Dispatch must follow the replacement, so the bind calls it triggers index into the new
        // posts.
        diffResult.dispatchUpdatesTo(this)
    }

}

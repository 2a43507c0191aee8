/*
 * Shows a shared post inside a list row by handing everything to the SharedPostView found in its
 * container. updateWith passes the church, the post's shared post and the file URL resolver to
 * that view. prepareForReuse resets the base holder first and then the nested view. Each callback
 * property keeps its handler and also pushes it straight into the nested view, so the holder and
 * the view always carry the same handlers.
 */
package app.quanonex.church.post.rows

import android.view.View
import app.quanonex.church.R
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.model.Church
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostFundraiser
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.SharedPostView
import com.bumptech.glide.load.model.GlideUrl

class PostSharedPostRowViewHolder(
    override val containerView: View
) : PostBaseRowViewHolder(containerView) {

    fun updateWith(
        church: Church,
        post: Post,
        fileUrl: (spec: String) -> GlideUrl?
    ) {
        // The fourth argument is passed as a plain false, while showOriginalPost and interactive
        // are always true for this row.
        containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).updateWith(
            church,
            post.getSharedPost(),
            fileUrl,
            false,
            showOriginalPost = true,
            interactive = true,
        )
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
        // Base state is reset first, then the nested shared post view gets its own reset call, so
        // both are cleared before the row is bound again.
        containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).prepareForReuse()
    }

    // ↓ SHARED POST ACTIONS ↓

    var onGiveToCharitiesButtonClicked: (() -> Unit)? = null
        set(value) {
            field = value
            // The setter forwards on every assignment, null included, so clearing a handler here
            // also clears it on the nested view.
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onGiveToCharitiesButtonClicked = field
        }

    var onGiveToFundraiserButtonClicked: ((fundraiser: PostFundraiser) -> Unit)? =
        null
        set(value) {
            field = value
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onGiveToFundraiserButtonClicked = field
        }

    var onSharedGroupActionButtonClicked: ((sharedGroup: SharedGroup) -> Unit)? =
        null
        set(value) {
            field = value
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onSharedGroupActionButtonClicked = value
        }

    var onSharedDiscoverGroupsButtonClicked: (() -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onSharedDiscoverGroupsButtonClicked = value
        }

    var onWebLinkPreviewButtonClicked: ((response: LinkPreviewResponse) -> Unit)? =
        null
        set(value) {
            field = value
            // The names differ here: this holder's web link preview handler is stored as
            // SharedPostView.onLinkPreviewButtonClicked.
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onLinkPreviewButtonClicked = field
        }

    var onSharedGroupButtonClicked: ((sharedGroup: SharedGroup) -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<SharedPostView>(R.id.rowPostSharedPostView).onSharedGroupButtonClicked = field
        }

    // ↑ SHARED POST ACTIONS ↑

}

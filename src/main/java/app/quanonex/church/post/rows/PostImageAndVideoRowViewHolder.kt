/*
 * Shows a post's images and videos in a read-only, non-clickable ImageAndVideoView, and resets
 * that view when the holder is recycled.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.media.ImageAndVideoView
import app.quanonex.church.model.Post
import app.quanonex.church.model.hasImagesAndVideos
import app.quanonex.church.model.imagesAndVideos

import com.bumptech.glide.load.model.GlideUrl

class PostImageAndVideoRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<ImageAndVideoView>(R.id.rowPostImageAndVideoView).prepareForReuse()
    }

    fun updateWith(post: Post, fileUrl: (String) -> GlideUrl?) {
        val rowPostImageAndVideoView = containerView.findViewById<ImageAndVideoView>(R.id.rowPostImageAndVideoView)
        // Posts without media hide the view, but their media list still goes through
        // setImagesAndVideos below.
        rowPostImageAndVideoView.visibility = if (post.hasImagesAndVideos) View.VISIBLE else View.GONE
        rowPostImageAndVideoView.isEditable = false
        rowPostImageAndVideoView.isClickable = false
        // Play buttons appear only when the post is neither a concept nor being edited. A concept
        // post, for example, gets none.
        rowPostImageAndVideoView.showPlayButton = !post.isConcept && !post.isEditing
        // The lookup is wrapped so the view sees non-null URLs, and a null from fileUrl throws
        // here.
        rowPostImageAndVideoView.setImagesAndVideos(post.imagesAndVideos, { key -> fileUrl(key)!! })
    }
}

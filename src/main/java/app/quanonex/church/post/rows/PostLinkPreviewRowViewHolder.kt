/*
 * Renders a post's first link preview in a read-only LinkPreviewView, and forwards the preview
 * button's callback to that view.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.linkpreview.LinkPreviewResponse
import app.quanonex.church.linkpreview.LinkPreviewState
import app.quanonex.church.linkpreview.LinkPreviewView
import app.quanonex.church.model.Post
import app.quanonex.church.model.toWebLinkPreviewResponse

class PostLinkPreviewRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    var onLinkPreviewButtonClicked: ((LinkPreviewResponse) -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<LinkPreviewView>(R.id.rowPostLinkPreviewView).onLinkPreviewButtonClicked = value
        }

    fun updateWith(post: Post) {
        // Only the first preview is shown, and a post with none yields null here.
        val response = post.linkPreviews.firstOrNull()?.toWebLinkPreviewResponse()
        // A missing preview is passed as UNKNOWN with a null response, while any converted preview
        // counts as SUCCEEDED.
        val state = if (response == null) LinkPreviewState.UNKNOWN else LinkPreviewState.SUCCEEDED
        val rowPostLinkPreviewView = containerView.findViewById<LinkPreviewView>(R.id.rowPostLinkPreviewView)
        rowPostLinkPreviewView.isEditable = false
        rowPostLinkPreviewView.setStateAndResponse(state, response)
    }
}

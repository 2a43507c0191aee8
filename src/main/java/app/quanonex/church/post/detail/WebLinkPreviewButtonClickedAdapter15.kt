package app.quanonex.church.post.detail

import app.quanonex.church.linkpreview.LinkPreviewResponse

/**
 * Forwards each LinkPreviewResponse it is invoked with to the delegate's
 * onWebLinkPreviewButtonClicked, keeping no state beyond the receiver.
 */
internal class WebLinkPreviewButtonClickedAdapter15(private val receiver: PostDetailView.Delegate) : (LinkPreviewResponse) -> Unit {
  override fun invoke(response: LinkPreviewResponse) = receiver.onWebLinkPreviewButtonClicked(response)
}

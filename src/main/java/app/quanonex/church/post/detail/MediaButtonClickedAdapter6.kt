/*
 * Bridges a (Media) -> Unit click listener to the delegate's onMediaButtonClicked method.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.Media

internal class MediaButtonClickedAdapter6(private val receiver: PostDetailView.Delegate) : (Media) -> Unit {
  override fun invoke(media: Media) = receiver.onMediaButtonClicked(media)
}

package app.quanonex.church.post.detail

import app.quanonex.church.model.Media

/**
 * Passes the given Media straight to the delegate's onShowMoreMediaButtonClicked each time it is
 * invoked.
 */
internal class ShowMoreMediaButtonClickedAdapter13(private val receiver: PostDetailView.Delegate) : (Media) -> Unit {
  override fun invoke(media: Media) = receiver.onShowMoreMediaButtonClicked(media)
}

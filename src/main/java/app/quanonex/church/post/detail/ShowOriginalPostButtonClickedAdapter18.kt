package app.quanonex.church.post.detail

import app.quanonex.church.model.Post

/**
 * Hands each Post it is invoked with to the delegate's onShowOriginalPostButtonClicked, with no
 * further logic.
 */
internal class ShowOriginalPostButtonClickedAdapter18(private val receiver: PostDetailView.Delegate) : (Post) -> Unit {
  override fun invoke(post: Post) = receiver.onShowOriginalPostButtonClicked(post)
}

/*
 * Hands each Post it is invoked with to the delegate's onSharePostCreatorInfoClicked, with no
 * further logic.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.Post

internal class SharePostCreatorInfoClickedAdapter10(private val receiver: PostDetailView.Delegate) : (Post) -> Unit {
  override fun invoke(post: Post) = receiver.onSharePostCreatorInfoClicked(post)
}

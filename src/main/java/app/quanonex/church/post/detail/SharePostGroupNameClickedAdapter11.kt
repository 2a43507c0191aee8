/*
 * Hands each Post it is invoked with to the delegate's onSharePostGroupNameClicked, with no
 * further logic.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.Post

internal class SharePostGroupNameClickedAdapter11(private val receiver: PostDetailView.Delegate) : (Post) -> Unit {
  override fun invoke(post: Post) = receiver.onSharePostGroupNameClicked(post)
}

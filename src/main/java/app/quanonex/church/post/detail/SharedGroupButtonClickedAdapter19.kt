package app.quanonex.church.post.detail

import app.quanonex.church.post.SharedGroup

/**
 * Forwards each SharedGroup it receives to the delegate's onSharedGroupButtonClicked, holding no
 * state besides the receiver.
 */
internal class SharedGroupButtonClickedAdapter19(private val receiver: PostDetailView.Delegate) : (SharedGroup) -> Unit {
  override fun invoke(sharedGroup: SharedGroup) = receiver.onSharedGroupButtonClicked(sharedGroup)
}

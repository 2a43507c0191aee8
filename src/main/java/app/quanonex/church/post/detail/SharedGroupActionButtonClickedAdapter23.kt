package app.quanonex.church.post.detail

import app.quanonex.church.post.SharedGroup

/**
 * A (SharedGroup) -> Unit function that passes its argument unchanged to
 * onSharedGroupActionButtonClicked on the delegate.
 */
internal class SharedGroupActionButtonClickedAdapter23(private val receiver: PostDetailView.Delegate) : (SharedGroup) -> Unit {
  override fun invoke(sharedGroup: SharedGroup) = receiver.onSharedGroupActionButtonClicked(sharedGroup)
}

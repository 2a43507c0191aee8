/*
 * Turns a no-argument callback into a call to the delegate's onSharedDiscoverGroupsButtonClicked.
 */
package app.quanonex.church.post.detail

internal class SharedDiscoverGroupsButtonClickedAdapter21(private val receiver: PostDetailView.Delegate) : () -> Unit {
  override fun invoke() = receiver.onSharedDiscoverGroupsButtonClicked()
}

/*
 * Turns a no-argument click into a call on onGiveToCharitiesButtonClicked.
 */
package app.quanonex.church.post.detail

internal class GiveToCharitiesButtonClickedAdapter8(private val receiver: PostDetailView.Delegate) : () -> Unit {
  override fun invoke() = receiver.onGiveToCharitiesButtonClicked()
}

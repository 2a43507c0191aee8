/*
 * Wraps the delegate as a (PostFundraiser) -> Unit callback, passing every fundraiser through to
 * onGiveToFundraiserButtonClicked.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.PostFundraiser

internal class GiveToFundraiserButtonClickedAdapter9(private val receiver: PostDetailView.Delegate) : (PostFundraiser) -> Unit {
  override fun invoke(postFundraiser: PostFundraiser) = receiver.onGiveToFundraiserButtonClicked(postFundraiser)
}

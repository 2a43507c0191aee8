/*
 * Sets up the feed detail controller from a post, using the post's creator ID as the feed ID and a
 * feed built from the post.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.feed.detail.FeedDetailController
import app.quanonex.church.feed.toFeed
import app.quanonex.church.model.Post

class FeedDetailConfigurer(private val post: Post) : Function1<FeedDetailController, Unit> {
    // Configures the controller of the feed detail page
    override fun invoke(controller: FeedDetailController) {
        controller.feedId = post.creatorId
        controller.feed = post.toFeed()
    }
}

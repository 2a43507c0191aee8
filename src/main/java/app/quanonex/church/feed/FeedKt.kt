/*
 * Builds a feed from a post's creator, or null if the creator's id, name or image is missing.
 */
package app.quanonex.church.feed

import app.quanonex.church.model.Post

internal fun Post.toFeed(): Feed? = if (creatorId != null && creatorName != null && creatorImage != null) {
	Feed(creatorId!!, creatorName!!, null, creatorImage)
} else {
	null
}

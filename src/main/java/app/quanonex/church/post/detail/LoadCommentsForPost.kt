package app.quanonex.church.post.detail

import app.quanonex.church.model.Comment

/**
 * Load comments for post specified by [postId].
 *
 * @param postId The ID of the post to load the comments for.
 *
 * @return The comments added to the post.
 */
suspend fun PostDetailController.loadCommentsForPost(postId: String): List<Comment> {
    // Delegates straight to the comment repository; no caching or filtering happens here.
    return commentRepository.loadComments(postId)
}

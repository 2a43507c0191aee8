package app.quanonex.church.post.detail

import app.quanonex.church.model.Post

/**
 * Load the [Post] for the specified [postId].
 *
 * @param postId The ID of the post.
 *
 * @return The [Post] described by the parameters.
 */
suspend fun PostDetailController.loadPost(postId: String): Post {
    // Always asks the repository; the controller's post field is not consulted.
    return postRepository.getPostById(postId)
}

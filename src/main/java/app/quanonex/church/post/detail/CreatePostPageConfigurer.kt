/*
 * Holds a group and a shared post and, when invoked with the create-or-edit post controller,
 * assigns both to it before that page is used.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.post.creatoredit.CreateOrEditPostController

class CreatePostPageConfigurer(
    private val group: Group,
    private val sharedPost: Post
    ) : Function1<CreateOrEditPostController, Unit> {

    // Configures the controller of the create post page
    override fun invoke(controller: CreateOrEditPostController) {
        controller.group = group
        controller.sharedPost = sharedPost
    }
}

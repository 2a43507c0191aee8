package app.quanonex.church.post.detail

import app.quanonex.church.model.Group
import app.quanonex.church.model.Post

class OriginalPostConfigurer(private val group: Group,
                             private val post: Post) : Function1<PostDetailController, Unit> {

    // Configures the post detail page's controller for the original post
    override fun invoke(controller: PostDetailController) {
        // Presetting group makes loadGroupOrFetch return it without asking the repository.
        controller.group = group
        controller.post = post
    }
}

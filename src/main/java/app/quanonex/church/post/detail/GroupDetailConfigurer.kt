/*
 * Gives the group detail controller its group and ID.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post

class GroupDetailConfigurer(
    private val group: Group,
    private val groupId: String?,
    private val post: Post?
) : Function1<GroupDetailController, Unit> {

    // Configures the controller of the group detail page
    override fun invoke(controller: GroupDetailController) {
        controller.group = group
        // Takes the post's group ID when groupId is null; with no post either, the ID is null.
        controller.groupId = groupId ?: post?.groupId
    }
}

package app.quanonex.church.post.detail

import app.quanonex.church.model.Group

/**
 * Returns the controller's group if set, else loads the [Group] for the specified [groupId].
 *
 * @param groupId The ID of the group.
 *
 * @return The [Group] described by the parameters.
 */
suspend fun PostDetailController.loadGroupOrFetch(groupId: String): Group {
    // groupId is ignored whenever the controller already holds a group.
    return group ?: groupRepository.getGroup(groupId)
}

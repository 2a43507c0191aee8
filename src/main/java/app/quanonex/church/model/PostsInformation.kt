/*
 * Holds the state of a loaded post list: loading and refresh flags, the posts, and whether any
 * fetch has happened, with queries over those posts.
 */
package app.quanonex.church.model

data class PostsInformation(
	val isLoading: Boolean = false,
	val isRefresh: Boolean = false,
	val posts: List<Post> = listOf(),
	val hasFetchedAtLeastOneTime: Boolean = false
) {

	fun containsPostId(postId: String) = posts.any { post -> post._id == postId }
	fun getConceptPosts(): List<Post> = posts.filter { post -> post.isConcept }
	val hasConceptOrEditingPosts: Boolean get() = posts.any { it.isConcept || it.isEditing }
	/**
	 * Skips concept posts and returns null when there are none or the list is empty.
	 */
	fun getLastCreatedAt(): String? = posts.lastOrNull { !it.isConcept }?.createdAt
	fun getUnreadPosts(): List<Post> = posts.filter { post -> post.postPlacedInGroupNotificationId != null }
	fun hasFetchedAllPosts(group: Group, homeGroup: Group): Boolean {
		// Posts of "my church" are stored under the home group
		val groupToCheck = if (group.isMyChurch()) homeGroup else group
		// Uses the flag on the last post whose groupId matches; false when that group has no
		// posts.
		return posts.lastOrNull { it.groupId == groupToCheck._id }?.isFirstInGroup ?: false
	}
}

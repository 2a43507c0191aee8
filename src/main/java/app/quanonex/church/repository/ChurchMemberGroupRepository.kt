/*
 * Caches each user's groups in memory: loadGroups fetches them through groupsApi inside
 * session.withAccessToken and stores them, and getGroups only reads that cache.
 */
package app.quanonex.church.repository

import app.quanonex.church.api.group.GroupsApi
import app.quanonex.church.model.Group
import app.quanonex.church.model.User

class ChurchMemberGroupRepository(
    private val groupsApi: GroupsApi,
    private val session: Session
) {
    private var groupsByUserId: Map<String, List<Group>> = mapOf()

    fun getGroups(user: User): List<Group> {
        return groupsByUserId[user._id] ?: emptyList()
    }

    suspend fun loadGroups(userId: String): List<app.quanonex.church.model.Group> {
        return session.withAccessToken {
            val loadedGroups = groupsApi.getGroups(userId, true)
            // Replaces any earlier entry for this user, so getGroups returns the latest load.
            groupsByUserId += userId to loadedGroups
            loadedGroups
        }
    }
}

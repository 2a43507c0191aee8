/*
 * Loads the groups of a member who was added to a new group holding two posts. It checks the order
 * of the list, the unread count on the My Church entry against the backend's unread notifications,
 * and which group ends up selected.
 */
package app.quanonex.church.repository

import app.quanonex.church.AppTestRunner
import app.quanonex.church.TestSetUp
import app.quanonex.church.model.GroupType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.unreadPostNotifications

@RunWith(AppTestRunner::class)
class GroupRepositoryTest {
    private val state = TestSetUp.backend.state

    @Test
    fun loadedGroupsStartWithMyChurchThenHomeAndMyChurchSumsTheUnreadPosts() = runBlocking {
        val repositories = Repositories()
        val userId = repositories.signIn()
        val (groupId, _) = Repositories.groupWithPostsFor(userId, 2)

        repositories.groups.loadGroupsIfAllowed()

        val groups = repositories.groups.groupsWithMyChurch
        assertEquals(listOf(GroupType.MY_CHURCH, GroupType.HOME), groups.take(2).map { it.type })
        // Without the My Church entry, the home group comes next and the new group follows it.
        assertEquals(listOf(state.homeGroup.id, groupId), groups.drop(1).map { it._id })
        val unread = synchronized(state) { state.unreadPostNotifications(userId, null).size }
        assertEquals(2, unread)
        // The backend count takes no group filter, so the two posts of the new group give 2, and
        // the first entry must show that same total.
        assertEquals(unread, groups.first().numberOfUnreadPosts)
        assertEquals(groups.first()._id, repositories.groups.selectedMyChurchGroupId)
    }
}

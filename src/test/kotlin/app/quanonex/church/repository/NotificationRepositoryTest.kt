/*
 * Each test starts with a signed-in member whose group has two unread posts, with the groups and
 * posts already loaded. NotificationRepository then marks either one post or the whole group as
 * read. The checks cover three places: the backend's notifications, the unread counts on the group
 * and the My Church entry, and the notification id kept on the local posts. settle() follows each
 * call so that the repositories' launched work has finished before anything is asserted.
 */
package app.quanonex.church.repository

import android.net.Uri
import app.quanonex.church.AppTestRunner
import app.quanonex.church.TestSetUp
import app.quanonex.church.common.extension.donkey.homeGroup
import app.quanonex.church.model.Group
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.unreadPostNotifications

@RunWith(AppTestRunner::class)
class NotificationRepositoryTest {
    private val state = TestSetUp.backend.state
    private lateinit var repositories: Repositories
    private lateinit var userId: String
    private lateinit var groupId: String

    /** Two unread posts in a group of the signed-in user, its groups and posts loaded. */
    @Before
    fun setUp() = runBlocking {
        repositories = Repositories()
        userId = repositories.signIn()
        groupId = Repositories.groupWithPostsFor(userId, 2).first
        repositories.groups.loadGroupsIfAllowed()
        val groups = repositories.groups.groupsWithMyChurch
        repositories.posts.loadPostsIfNeeded(group(), groups.homeGroup!!, null, false) { Uri.EMPTY }
        repositories.settle()
    }

    /**
     * Looked up again on each call rather than kept, so the asserts see the group as the list
     * holds it after settling.
     */
    private fun group(): Group = repositories.groups.groupsWithMyChurch.first { it._id == groupId }
    private fun myChurch(): Group = repositories.groups.groupsWithMyChurch.first()
    /**
     * Counts only this group's unread notifications for the user on the backend.
     */
    private fun unreadOnTheBackend() = synchronized(state) { state.unreadPostNotifications(userId, groupId).size }

    @Test
    fun markingAPostReadMarksItsNotificationAndDropsTheUnreadCounts() {
        val post = repositories.posts.getPostsInformation(groupId).posts.first()
        val notificationId = post.postPlacedInGroupNotificationId!!

        repositories.notifications.markPostAsReadIfNeeded(post)
        repositories.settle()

        synchronized(state) { assertTrue(state.notifications.getValue(notificationId).read) }
        // Two unread posts less the one marked leaves 1, and the backend, the group and My Church
        // must all agree on it.
        assertEquals(1, unreadOnTheBackend())
        assertEquals(1, group().numberOfUnreadPosts)
        assertEquals(1, myChurch().numberOfUnreadPosts)
        // Once the post is marked read, the local copy no longer keeps its notification id.
        assertNull(repositories.posts.getLocalPost(post._id)!!.postPlacedInGroupNotificationId)
    }

    @Test
    fun markingAGroupReadMarksAllItsNotificationsAndClearsItsUnreadCount() {
        repositories.notifications.markAllPostsAsReadIfNeeded(group())
        repositories.settle()

        assertEquals(0, unreadOnTheBackend())
        assertEquals(0, group().numberOfUnreadPosts)
        assertEquals(0, myChurch().numberOfUnreadPosts)
        assertTrue(repositories.posts.getPostsInformation(groupId).posts.all { it.postPlacedInGroupNotificationId == null })
    }
}

/*
 * Places twelve posts in a new group and loads them in two pages. Each page starts from the
 * createdAt of the oldest post loaded so far, the same way the app asks for more.
 */
package app.quanonex.church.repository

import android.net.Uri
import app.quanonex.church.AppTestRunner
import app.quanonex.church.common.extension.donkey.homeGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PostRepositoryTest {

    @Test
    fun postsArePagedNewestFirstEachPageContinuingWhereTheLastEnded() = runBlocking {
        val repositories = Repositories()
        val (groupId, postIds) = Repositories.groupWithPostsFor(repositories.signIn(), 12)
        repositories.groups.loadGroupsIfAllowed()
        val groups = repositories.groups.groupsWithMyChurch
        val group = groups.first { it._id == groupId }
        val posts = repositories.posts

        // As MyChurchController loads a page: from the last post loaded so far.
        fun loadPage() {
            // Passes the createdAt of the last post loaded so far, so each call continues after
            // the posts already held.
            posts.loadPostsIfNeeded(group, groups.homeGroup!!, posts.getPostsInformation(groupId).getLastCreatedAt(), false) { Uri.EMPTY }
            repositories.settle()
        }

        loadPage()
        // The first page holds ten posts, newest first, which are posts 12 down to 3.
        assertEquals(postIds.reversed().take(10), posts.getPostsInformation(groupId).posts.map { it._id })
        loadPage()
        // The second page adds the remaining posts 2 and 1, giving all twelve newest first.
        assertEquals(postIds.reversed(), posts.getPostsInformation(groupId).posts.map { it._id })
        // After the short second page, the group counts as fully fetched.
        assertTrue(posts.getPostsInformation(groupId).hasFetchedAllPosts(group, groups.homeGroup!!))
    }
}

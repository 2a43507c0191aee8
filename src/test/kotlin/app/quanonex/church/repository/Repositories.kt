package app.quanonex.church.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.devicetoken.DeviceTokenApiImpl
import app.quanonex.church.api.group.CreateGroupBody
import app.quanonex.church.api.group.GroupsApiImpl
import app.quanonex.church.api.notification.NotificationsApiImpl
import app.quanonex.church.api.post.PostApiImpl
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.api.user.UserApiImpl
import app.quanonex.church.deviceid.DeviceIdRepository
import app.quanonex.church.model.Church
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostType
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * The repositories the tests use, built and wired as MvcCoordinator builds them, on the backend
 * stand-in; a second instance on the same preferences is the app after a restart.
 */
class Repositories(
    val preferences: SharedPreferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("encrypted", Context.MODE_PRIVATE)
) {
    private val baseUrl = TestSetUp.backend.baseUrl
    val session = SessionRepository(
        SessionApiImpl(baseUrl), DeviceTokenApiImpl(baseUrl), preferences, FirebaseMessaging.getInstance(),
        TestAccounts.APPLICATION_ID, Locale.ENGLISH, DeviceIdRepository(preferences)
    )
    val signedInUser = SignedInUserRepository(UserApiImpl(baseUrl), preferences, session)
    val groups = GroupRepository(
        GroupsApiImpl(baseUrl), RuntimeEnvironment.getApplication().resources, Church.DONKEY, preferences, session
    )
    val posts = PostRepository(PostApiImpl(baseUrl), session)
    val notifications = NotificationRepository(NotificationsApiImpl(baseUrl), preferences, session)

    init {
        listOf(signedInUser, groups, posts, notifications).forEach(session::addObserver)
        signedInUser.addObserver(groups)
        groups.addObserver(posts)
        notifications.addObserver(groups)
        notifications.addObserver(posts)
    }

    /** Signs in a new confirmed, approved account; returns its user id. */
    fun signIn(emailAddress: String = TestAccounts.registered()): String = runBlocking {
        session.signIn(emailAddress, TestAccounts.PASSWORD)
        checkNotNull(signedInUser.signedInUser)._id
    }

    /** Waits until the repositories' launched work is done, running the main looper meanwhile. */
    fun settle() {
        val scopes = listOf<CoroutineScope>(groups, posts, notifications)
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = scopes.any { scope -> scope.coroutineContext.job.children.any { !it.isCompleted } }
            check(System.currentTimeMillis() < deadline) { "the repositories' work did not finish" }
            if (busy) Thread.sleep(5)
        } while (busy)
    }

    companion object {
        /**
         * Another member makes a group with [userId] in it and places [count] posts there, oldest
         * first; returns the group id and the posts' ids.
         */
        fun groupWithPostsFor(userId: String, count: Int): Pair<String, List<String>> = runBlocking {
            val token = TestAccounts.signedIn().accessToken
            val groupsApi = GroupsApiImpl(TestSetUp.backend.baseUrl).apply { setAccessToken(token) }
            val postApi = PostApiImpl(TestSetUp.backend.baseUrl).apply { setAccessToken(token) }
            val group = groupsApi.createGroup(CreateGroupBody("Choir", null, listOf(userId), false, false))
            group._id to (1..count).map {
                val post = Post(_id = "", type = PostType.USER, groupId = group._id, groupName = "", message = "post $it",
                    createdAt = "", updatedAt = "")
                postApi.createPost(post, emptyList(), emptyList(), emptyList(), null)._id
            }
        }
    }
}

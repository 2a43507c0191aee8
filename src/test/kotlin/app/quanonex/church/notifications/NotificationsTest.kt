package app.quanonex.church.notifications

import app.quanonex.church.member
import app.quanonex.church.TestAccounts.id
import app.quanonex.church.tap
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.quanonex.church.AppTestRunner
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Json

@RunWith(AppTestRunner::class)
class NotificationsTest {
    private val state get() = TestSetUp.backend.state

    /** A new device token (Firebase's onNewToken) is registered with the stand-in for the signed-in user. */
    @Test
    fun aNewDeviceTokenIsRegistered() {
        val me = TestAccounts.member("Anna", "Smith")
        Screens.signedInMain(me)
        messagingService().onNewToken("device-token-1")
        idleUntil { synchronized(state) { state.deviceTokens[id(me)]?.values?.contains("device-token-1") } == true }
    }

    /** A push that arrives while nobody is signed in shows nothing. */
    @Test
    fun aPushWhileSignedOutShowsNothing() {
        Screens.launch(Screens.launcherIntent())
        messagingService().onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "USER_APPROVED")).build())
        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
    }

    /** A new member's profile notifies the admin (admin channel); the tap opens the member list's unapproved tab. */
    @Test
    fun aRegistrationNotifiesTheAdminAndOpensTheMemberList() {
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        Screens.signedInMain(admin)
        val newcomer = TestAccounts.registered(approved = false)
        asUser(newcomer, "PUT", "/api/v1/users/${id(newcomer)}", """{"firstName":"Nina","lastName":"New"}""")
        val notification = deliverLastPush(admin, "ADMIN")
        assertEquals("New registration" to "Nina New registered", texts(notification))

        val main = tap(notification)
        assertTrue(main is MainViewImpl)
        idleUntil { visibleTexts(main).containsAll(listOf("Requests", "Nina New", "Approve")) }
    }

    /** The admin's approval notifies the member (admin channel); the tap opens My church, now with the church's groups. */
    @Test
    fun anApprovalNotifiesTheMemberAndOpensMyChurch() {
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        val newcomer = TestAccounts.member("Nina", "New", approved = false)
        Screens.signedInMain(newcomer)
        asUser(admin, "PUT", "/api/v1/users/${id(newcomer)}/approve")
        val notification = deliverLastPush(newcomer, "ADMIN")
        assertEquals("Your account was approved" to "You can now use the app", texts(notification))
        val main = tap(notification)
        idleUntil { "Write a post" in visibleTexts(main) }
    }

    /** Being added to a group notifies the member (other channel); the tap opens that group on My church. */
    @Test
    fun beingAddedToAGroupOpensItOnMyChurch() {
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        val me = TestAccounts.member("Mia", "Member")
        Screens.signedInMain(me)
        group(admin, "Choir", me)
        val notification = deliverLastPush(me, "OTHER")
        assertEquals("Added to a group" to "Ada Admin added you to Choir", texts(notification))
        val main = tap(notification)
        idleUntil { visibleTexts(main).containsAll(listOf("Choir", "2 members")) }
    }

    /** A request to join notifies the group's admin (other channel); the tap opens the group with the request. */
    @Test
    fun anAccessRequestOpensTheGroupForTheAdmin() {
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        val other = TestAccounts.member("Mia", "Member")
        Screens.signedInMain(admin)
        val choir = group(admin, "Choir")
        asUser(other, "POST", "/api/v1/groups/$choir/requestaccess")
        val notification = deliverLastPush(admin, "OTHER")
        assertEquals(null to "Mia Member asks to join Choir", texts(notification))
        val detail = tap(notification)
        assertTrue(detail is GroupDetailViewImpl)
        idleUntil { visibleTexts(detail).containsAll(listOf("1 access request", "Mia Member", "Grant access")) }
        Screens.tap(detail, "Grant access")
        idleUntil { synchronized(state) { state.groups.getValue(choir).approved(id(other)) } }
    }

    /** A granted request notifies the member (other channel); the tap opens the group on My church and clears it. */
    @Test
    fun aGrantedRequestOpensTheGroupOnMyChurch() {
        val notification = answeredRequest("grantaccess")
        assertEquals("Access granted" to "Mia Member can now use Choir", texts(notification))
        val main = tap(notification)
        idleUntil { visibleTexts(main).containsAll(listOf("Choir", "2 members")) }
        assertFalse(notification in shadowOf(notificationManager()).allNotifications)
    }

    /** A denied request notifies the member (other channel); the tap opens My church and clears it. */
    @Test
    fun aDeniedRequestOpensMyChurch() {
        val notification = answeredRequest("denyaccess")
        assertEquals(null to "Your request to join Choir was denied", texts(notification))
        val main = tap(notification)
        idleUntil { notification !in shadowOf(notificationManager()).allNotifications }
        assertTrue("Write a post" in visibleTexts(main))
    }

    /** A new post notifies the members (post channel); the tap opens the post, which is marked read. */
    @Test
    fun aNewPostOpensThePostAndMarksItRead() {
        val me = TestAccounts.member("Mia", "Member")
        val poster = TestAccounts.member("Bob", "Poster")
        Screens.signedInMain(me)
        post(poster, "Choir practice moves to Friday")
        val notification = deliverLastPush(me, "POST")
        assertEquals("Bob Poster posted in GKV Voorburg (Franse Kerk)" to "Choir practice moves to Friday", texts(notification))
        val detail = tap(notification)
        assertTrue(detail is PostDetailViewImpl)
        idleUntil { "Choir practice moves to Friday" in visibleTexts(detail) }
        idleUntil { synchronized(state) { state.notifications.values.single { it.userId == id(me) }.read } }
        assertFalse(notification in shadowOf(notificationManager()).allNotifications)
    }

    /** A comment on my post notifies me (comment channel); the tap opens the post with the comment. */
    @Test
    fun aCommentOpensThePostWithIt() {
        val me = TestAccounts.member("Mia", "Member")
        val other = TestAccounts.member("Bob", "Commenter")
        Screens.signedInMain(me)
        val postId = post(me, "Who brings coffee?")
        asUser(other, "POST", "/api/v1/comments", """{"postId":"$postId","message":"I will"}""")
        val notification = deliverLastPush(me, "COMMENT")
        assertEquals("Bob Commenter commented" to "I will", texts(notification))
        val detail = tap(notification)
        assertTrue(detail is PostDetailViewImpl)
        idleUntil { visibleTexts(detail).containsAll(listOf("Who brings coffee?", "I will")) }
        assertFalse(notification in shadowOf(notificationManager()).allNotifications)
    }

    /** Mia's request to join Ada's group Choir, answered by Ada ("grantaccess" or "denyaccess"); the notification Mia gets. */
    private fun answeredRequest(answer: String): Notification {
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        val me = TestAccounts.member("Mia", "Member")
        Screens.signedInMain(me)
        val choir = group(admin, "Choir")
        asUser(me, "POST", "/api/v1/groups/$choir/requestaccess")
        asUser(admin, "PATCH", "/api/v1/groups/$choir/$answer", """{"userIds":["${id(me)}"]}""")
        return deliverLastPush(me, "OTHER")
    }

    private fun notificationManager() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /** The app's messaging service, as Firebase starts it. */
    private fun messagingService(): NotificationServiceImpl =
        Robolectric.buildService(NotificationServiceImpl::class.java).create().get().also { Screens.idle() }

    /** Firebase's delivery of the last push the stand-in sent to [email] (its data message); the notification it shows in [channel]. */
    private fun deliverLastPush(email: String, channel: String): Notification {
        val push = synchronized(state) { state.pushes.last { it["userId"] == id(email) } }
        val data = mapOf("type" to push["type"] as String) + (push["payload"]?.let { mapOf("payload" to Json.write(it)) } ?: emptyMap())
        val before = shadowOf(notificationManager()).allNotifications
        messagingService().onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        Screens.idle()
        // The notification itself; Android 7 and later also show a summary of its kind.
        return (shadowOf(notificationManager()).allNotifications - before.toSet())
            .single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .also { assertEquals("${channel}_NOTIFICATION_CHANNEL_ID", it.channelId) }
    }

    private fun texts(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() to
            notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * The user's tap: the screen the notification's own PendingIntent starts, in a new task
     * (TaskStackBuilder's NEW_TASK | CLEAR_TASK), so the host first destroys the screens open so far.
     */
    private fun tap(notification: Notification): Activity {
        val intent = shadowOf(notification.contentIntent).savedIntents.last()
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        Screens.closeAll()
        return Screens.launch(intent)
    }

    /** A group [admin] makes with [members] in it; its id. */
    private fun group(admin: String, name: String, vararg members: String): String {
        asUser(admin, "POST", "/api/v1/groups", Json.write(mapOf("name" to name, "userIds" to members.map(::id))))
        return synchronized(state) { state.groups.values.last { it.name == name }.id }
    }

    /** [email]'s post in the church's home group, as their app sends it; its id. */
    private fun post(email: String, message: String): String {
        asUser(email, "POST", "/api/v4/posts", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("groupId", synchronized(state) { state.homeGroup.id }).addFormDataPart("message", message).build())
        return synchronized(state) { state.posts.values.last().id }
    }

    /** A call of [email]'s own app to the stand-in's API. */
    private fun asUser(email: String, method: String, path: String, json: String = "{}") =
        asUser(email, method, path, json.toRequestBody("application/json".toMediaType()))

    private fun asUser(email: String, method: String, path: String, body: RequestBody) {
        val token = runBlocking { SessionApiImpl(TestSetUp.backend.baseUrl).signIn(email, TestAccounts.PASSWORD, TestAccounts.APPLICATION_ID) }.accessToken
        val request = Request.Builder().url(TestSetUp.backend.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, body).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" } }
    }
}

/*
 * Turns server payloads into Android notifications that each open a chosen screen with the payload
 * as JSON in its intent, and passes FCM callbacks on to delegate. Each public show method builds a
 * title and message from string resources and payload fields, then calls showNotification.
 * showNotification places the target activity on a back stack, attaches a one-shot PendingIntent
 * and posts through the notification manager, using one integer id for both. Items sharing a
 * groupKey bundle under a summary whose id is fixed for that key, so a newer summary replaces the
 * older one. delegate must be assigned before any FCM callback arrives.
 */
package app.quanonex.church.notifications

import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_ONE_SHOT
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.Intent
import app.quanonex.church.common.extension.android.defaultNotificationBuilder
import app.quanonex.church.common.extension.android.notificationManager
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.extension.os.isAndroidNougatOrLater
import app.quanonex.church.common.mvc.BaseActivity
import app.quanonex.church.common.mvc.BaseNotificationService
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.model.PostType
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserNotificationPayload
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload
import app.quanonex.church.notifications.payloads.creatorName
import app.quanonex.church.notifications.payloads.groupNotificationId
import app.quanonex.church.notifications.payloads.notificationId
import app.quanonex.church.notifications.payloads.name
import app.quanonex.church.post.detail.PostDetailViewImpl

import com.google.firebase.messaging.RemoteMessage

import kotlin.reflect.KClass

/**
 * Receives FCM messages and tokens and passes them to delegate, and posts the app's notifications.
 * Most show methods post two notifications: one per item and, on Nougat and later, a second one
 * built with isGroupSummary = true.
 */
class NotificationServiceImpl : BaseNotificationService(), NotificationService {

    @Keep
    companion object {
        /**
         * Channel ids passed to defaultNotificationBuilder. Post notifications use this channel,
         * comments the comment channel, user approved and user registered the admin channel, and
         * added-to-group and group-access ones the other channel.
         */
        const val POST_NOTIFICATION_CHANNEL_ID = "POST_NOTIFICATION_CHANNEL_ID"
        const val COMMENT_NOTIFICATION_CHANNEL_ID = "COMMENT_NOTIFICATION_CHANNEL_ID"
        const val ADMIN_NOTIFICATION_CHANNEL_ID = "ADMIN_NOTIFICATION_CHANNEL_ID"
        const val OTHER_NOTIFICATION_CHANNEL_ID = "OTHER_NOTIFICATION_CHANNEL_ID"

        /**
         * Intent extra keys. Each holds a Moshi JSON string of one payload, so the opened activity
         * must decode it with the matching payload class. One intent can carry several of them,
         * for example both EXTRA_GROUP and EXTRA_POST.
         */
        const val EXTRA_GROUP = "EXTRA_GROUP"
        const val EXTRA_POST = "EXTRA_POST"
        const val EXTRA_COMMENT = "EXTRA_COMMENT"
        const val EXTRA_ADDED_TO_GROUP = "EXTRA_ADDED_TO_GROUP"
        const val EXTRA_USER_REQUESTED_ACCESS_TO_GROUP = "EXTRA_USER_REQUESTED_ACCESS_TO_GROUP"
        const val EXTRA_USER_ACCESS_GRANTED_TO_GROUP = "EXTRA_USER_ACCESS_GRANTED_TO_GROUP"
        const val EXTRA_USER_ACCESS_DENIED_TO_GROUP = "EXTRA_USER_ACCESS_DENIED_TO_GROUP"
    }

    /**
     * Reading this lateinit before it is assigned throws UninitializedPropertyAccessException, so
     * it must be set before onMessageReceived or onNewToken runs.
     */
    override lateinit var delegate: NotificationService.Delegate
    override lateinit var dataSource: NotificationService.DataSource

    // Notification Methods

    override fun showPostPlacedInGroupNotification(
        group: GroupNotificationPayload,
        post: PostNotificationPayload,
    ) {
        // Only a USER post names its creator, filling both the creator and group placeholders.
        // GROUP and FEED posts share one title that names the group alone.
        val title = when (post.type) {
            PostType.USER -> getString(R.string.user_placed_post_in_group_title, post.creatorName(this), group.name)
            PostType.GROUP -> getString(R.string.user_placed_group_post_title, group.name)
            PostType.FEED -> getString(R.string.user_placed_group_post_title, group.name)
        }

        // A USER post with a null or blank message falls back to a fixed resource string. GROUP
        // and FEED posts with no message leave message null.
        val message = when (post.type) {
            PostType.USER -> if (post.message.isNotNullOrBlank()) post.message else getString(R.string.user_placed_post_in_group_no_message)
            PostType.GROUP -> if (post.message.isNotNullOrBlank()) post.message else null
            PostType.FEED -> if (post.message.isNotNullOrBlank()) post.message else null
        }

        val type = NotificationType.POST_PLACED_IN_GROUP
        // Keying the bundle by group id gathers all post notifications from one group under a
        // single summary.
        val groupKey = group._id

        // The item notification opens the post detail screen with both the group and post JSON.
        showNotification(
            id = post.notificationId,
            activityClass = PostDetailViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = POST_NOTIFICATION_CHANNEL_ID,
                title = title,
                message = message,
                groupKey = groupKey,
            ),
            extras = mapOf(
                EXTRA_GROUP to moshi.adapter(GroupNotificationPayload::class.java).toJson(group),
                EXTRA_POST to moshi.adapter(PostNotificationPayload::class.java).toJson(post)
            )
        )

        // The summary's id is group.notificationId, so each new post in a group replaces that
        // group's earlier summary instead of adding another. It opens the main screen and carries
        // only the group JSON.
        if (isAndroidNougatOrLater()) {
            showNotification(
                id = group.notificationId,
                activityClass = MainViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = POST_NOTIFICATION_CHANNEL_ID,
                    title = title,
                    message = message,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_GROUP to moshi.adapter(GroupNotificationPayload::class.java).toJson(group)
                )
            )
        }
    }

    /**
     * Comments bundle per post rather than per group, and both the item and the summary open the
     * post detail screen.
     */
    override fun showCommentOnPostNotification(
        group: GroupNotificationPayload,
        post: PostNotificationPayload,
        comment: CommentNotificationPayload,
    ) {
        val title = getString(R.string.user_placed_comment_on_post_title, comment.creatorName(this))
        // The comment text is used as is, with none of the blank-message fallback that posts get.
        val message = comment.message
        val type = NotificationType.COMMENT_ON_POST
        val groupKey = post._id

        showNotification(
            id = comment.notificationId,
            activityClass = PostDetailViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = COMMENT_NOTIFICATION_CHANNEL_ID,
                title = title,
                message = message,
                groupKey = groupKey,
            ),
            extras = mapOf(
                EXTRA_GROUP to moshi.adapter(GroupNotificationPayload::class.java).toJson(group),
                EXTRA_POST to moshi.adapter(PostNotificationPayload::class.java).toJson(post),
                EXTRA_COMMENT to moshi.adapter(CommentNotificationPayload::class.java).toJson(comment)
            )
        )

        if (isAndroidNougatOrLater()) {
            // The summary id is post.notificationId, the same id showPostPlacedInGroupNotification
            // gives the post's own item notification, so posting this summary replaces that
            // notification if it is still shown.
            showNotification(
                id = post.notificationId,
                activityClass = PostDetailViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = COMMENT_NOTIFICATION_CHANNEL_ID,
                    title = title,
                    message = message,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_GROUP to moshi.adapter(GroupNotificationPayload::class.java).toJson(group),
                    EXTRA_POST to moshi.adapter(PostNotificationPayload::class.java).toJson(post)
                )
            )
        }
    }

    override fun showUserAddedToGroupNotification(payload: UserAddedToGroupNotificationPayload) {
        val title = getString(R.string.user_added_to_group_title)
        val message = getString(R.string.user_added_to_group_message, payload.admin.name, payload.group.name)
        val type = NotificationType.USER_ADDED_TO_GROUP
        // For an enum, toString() is the constant's name, which for every NotificationType equals
        // its value. Every added-to-group notification shares this one key, so they all bundle
        // under a single summary.
        val groupKey = type.toString()

        showNotification(
            id = payload.notificationId,
            activityClass = MainViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                title = title,
                message = message,
                groupKey = groupKey,
            ),
            extras = mapOf(
                EXTRA_ADDED_TO_GROUP to moshi.adapter(UserAddedToGroupNotificationPayload::class.java).toJson(payload)
            )
        )

        if (isAndroidNougatOrLater()) {
            // String.hashCode depends only on the characters, so this summary id is the same on
            // every call and each new summary replaces the previous one.
            showNotification(
                id = groupKey.hashCode(),
                activityClass = MainViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                    title = title,
                    message = message,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_ADDED_TO_GROUP to moshi.adapter(UserAddedToGroupNotificationPayload::class.java).toJson(payload)
                )
            )
        }
    }

    override fun showUserAccessDeniedToGroupNotification(payload: UserAccessDeniedToGroupNotificationPayload) {
        // The formatted denial text is passed as message with a null title, so the notification
        // shows a single line of text.
        val title = getString(R.string.user_requests_access_to_group_denied, payload.groupName)
        val type = NotificationType.USER_ACCESS_DENIED_TO_GROUP
        // type.value is one constant key, so all denial notifications bundle together.
        val groupKey = type.value

        showNotification(
            id = payload.notificationId,
            activityClass = MainViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                title = null,
                message = title,
                groupKey = groupKey
            ),
            extras = mapOf(
                EXTRA_USER_ACCESS_DENIED_TO_GROUP to moshi.adapter(UserAccessDeniedToGroupNotificationPayload::class.java).toJson(payload)
            )
        )

        if (isAndroidNougatOrLater()) {
            showNotification(
                id = payload.groupNotificationId,
                activityClass = MainViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                    title = null,
                    message = title,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_USER_ACCESS_DENIED_TO_GROUP to moshi.adapter(UserAccessDeniedToGroupNotificationPayload::class.java).toJson(payload)
                )
            )
        }
    }

    override fun showUserAccessGrantedToGroupNotification(payload: UserAccessGrantedToGroupNotificationPayload) {
        val contentTitle = getString(R.string.access_granted_to_group)
        // The placeholders are filled in order with first name, last name and group name. The
        // title is a fixed string.
        val message = getString(R.string.user_requests_access_to_group_granted, payload.userFirstName, payload.userLastName, payload.groupName)
        val type = NotificationType.USER_ACCESS_GRANTED_TO_GROUP
        val groupKey = type.value

        showNotification(
            id = payload.notificationId,
            activityClass = MainViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                title = contentTitle,
                message = message,
                groupKey = groupKey,
            ),
            extras = mapOf(
                EXTRA_USER_ACCESS_GRANTED_TO_GROUP to moshi.adapter(UserAccessGrantedToGroupNotificationPayload::class.java).toJson(payload)
            )
        )

        if (isAndroidNougatOrLater()) {
            showNotification(
                id = payload.groupNotificationId,
                activityClass = MainViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                    title = contentTitle,
                    message = message,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_USER_ACCESS_GRANTED_TO_GROUP to moshi.adapter(UserAccessGrantedToGroupNotificationPayload::class.java).toJson(payload)
                )
            )
        }
    }

    override fun showUserRequestedAccessToGroupNotification(payload: UserRequestedAccessToGroupPayload) {
        val title = getString(R.string.user_requests_access_to_group, payload.userFirstName, payload.userLastName, payload.groupName)
        val type = NotificationType.USER_REQUESTED_ACCESS_TO_GROUP
        // Here groupKey is the group id, where the other group-access methods use the type
        // string.
        val groupKey = payload.groupId

        // Unlike the other group-access notifications, this one opens the group detail screen
        // rather than the main screen.
        showNotification(
            id = payload.notificationId,
            activityClass = GroupDetailViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                title = null,
                message = title,
                groupKey = groupKey
            ),
            extras = mapOf(
                EXTRA_USER_REQUESTED_ACCESS_TO_GROUP to moshi.adapter(UserRequestedAccessToGroupPayload::class.java).toJson(payload)
            )
        )

        // Grouped notifications
        if (isAndroidNougatOrLater()) {
            // Because the key is the group id, requests for different groups form separate
            // bundles, each with its own summary.
            showNotification(
                id = payload.groupNotificationId,
                activityClass = GroupDetailViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = OTHER_NOTIFICATION_CHANNEL_ID,
                    title = null,
                    message = title,
                    groupKey = groupKey,
                    isGroupSummary = true
                ),
                extras = mapOf(
                    EXTRA_USER_REQUESTED_ACCESS_TO_GROUP to moshi.adapter(UserRequestedAccessToGroupPayload::class.java).toJson(payload)
                )
            )
        }
    }

    /**
     * This notification has no group key, no extras and no grouped second entry. Its id comes from
     * the type's value alone, so it stays the same in every process.
     */
    override fun showUserApprovedNotification() {
        val title = getString(R.string.user_approved_title)
        val message = getString(R.string.user_approved_message)
        val type = NotificationType.USER_APPROVED
        // Posted on the admin channel.
        showNotification(
            id = type.value.hashCode(),
            activityClass = MainViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = ADMIN_NOTIFICATION_CHANNEL_ID,
                title = title,
                message = message,
            )
        )
    }

    override fun showUserRegisteredNotification(payload: UserNotificationPayload) {
        val title = getString(R.string.user_registered_title)
        val message = getString(R.string.user_registered_message, payload.name)
        val type = NotificationType.USER_REGISTERED
        // Uses the same constant-key scheme as showUserAddedToGroupNotification. No extras are
        // sent, so the main screen opens with only the action set.
        val groupKey = type.toString()
        showNotification(
            id = payload.notificationId,
            activityClass = MainViewImpl::class,
            notificationType = type,
            notificationBuilder = defaultNotificationBuilder(
                channelId = ADMIN_NOTIFICATION_CHANNEL_ID,
                title = title,
                message = message,
                groupKey = groupKey,
            )
        )

        if (isAndroidNougatOrLater()) {
            showNotification(
                id = groupKey.hashCode(),
                activityClass = MainViewImpl::class,
                notificationType = type,
                notificationBuilder = defaultNotificationBuilder(
                    channelId = ADMIN_NOTIFICATION_CHANNEL_ID,
                    title = title,
                    message = message,
                    groupKey = groupKey,
                    isGroupSummary = true
                )
            )
        }
    }

    /**
     * Common posting path for every show method. id serves both as the PendingIntent request code
     * and as the notification id: reusing an id replaces the shown notification, while distinct
     * ids keep separate PendingIntents.
     */
    private fun <T: BaseActivity> showNotification(
        id: Int,
        activityClass: KClass<T>,
        notificationType: NotificationType,
        notificationBuilder: NotificationCompat.Builder,
        extras: Map<String, Any> = mapOf(),
        flags: Int? = null
    ) {
        // The action carries the type's value string, which toNotificationType maps back to the
        // enum. The extras are the JSON strings the caller built.
        val intent = Intent(
            activityClass = activityClass,
            action = notificationType.value,
            extras = extras,
            flags = flags
        )
        // addNextIntentWithParentStack places the target's declared parent activities beneath it,
        // so pressing back from the opened screen goes to its parent instead of leaving the app.
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addNextIntentWithParentStack(intent)
        }
        // The content intent must be set before build() below, because the built Notification
        // takes the builder's state at that moment.
        notificationBuilder.setContentIntent(
            stackBuilder.getPendingIntent(id, getPendingIntentFlags())
        )
        with(notificationManager) {
            // Calling notify with an id that is already showing updates that notification in place
            // rather than adding a new one.
            notify(id, notificationBuilder.build())
        }
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, hence the version check. FLAG_ONE_SHOT lets each
     * PendingIntent be sent only once.
     */
    private fun getPendingIntentFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        FLAG_ONE_SHOT or FLAG_IMMUTABLE
    } else {
        FLAG_ONE_SHOT
    }

    // FCM (Firebase) Methods

    override fun onMessageReceived(message: RemoteMessage) {
        // The message is forwarded unhandled. delegate must already be assigned, or this throws.
        delegate.onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
        // The new token goes straight to the delegate through onNewTokenReceived.
        delegate.onNewTokenReceived(token)
    }
}

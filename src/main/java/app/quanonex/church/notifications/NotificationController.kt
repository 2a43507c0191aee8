/*
 * Handles incoming push messages and device-token refreshes for the notification service. A
 * message is dropped unless the user is signed in and its "type" field maps to a NotificationType.
 * The JSON "payload" field is then decoded with moshi into the payload class for that type, and
 * the matching show method is called on the service. Some types also post an event or store the
 * payload in DeepLinkRepository. The init block registers this object with the service and starts
 * observing it. On service destroy the main-thread coroutine scope is cancelled and observation
 * stops.
 */
package app.quanonex.church.notifications

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.ServiceLifecycleObserver
import app.quanonex.church.common.ui.observe
import app.quanonex.church.common.ui.stopObserving
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.UserApprovedNotification
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserNotificationPayload
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload
import app.quanonex.church.repository.SessionRepository
import com.google.firebase.messaging.RemoteMessage
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Implements the service's callbacks and lifecycle hooks. Its coroutine scope is delegated to
 * MainScope, so every coroutine launched in it shares one job that onServiceDestroy cancels.
 */
class NotificationController(
    private val service: NotificationService,
    private val sessionRepository: SessionRepository,
    private val deepLinkRepository: DeepLinkRepository
) : NotificationService.DataSource,
    NotificationService.Delegate,
    ServiceLifecycleObserver,
    CoroutineScope by MainScope() {

    /**
     * The flag is read on every call, so sign-in state at the moment each message arrives decides
     * whether it is handled.
     */
    private fun isSignedIn(): Boolean {
        return sessionRepository.isSignedIn
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!isSignedIn()) return
        // A missing "type" key, or a null result from toNotificationType, ends handling with no
        // notification shown.
        val type = message.data["type"]?.let {
            it.toNotificationType()
        } ?: return
        when (type) {
            NotificationType.USER_REGISTERED -> {
                // The payload is fetched before the try block, so an absent payload returns early
                // instead of being caught.
                val payload = message.data["payload"] ?: return
                // A parse exception prints its stack trace and becomes null. fromJson can also
                // return null for a JSON null. The elvis return then drops the message in either
                // case.
                val notification = try {
                    moshi.adapter(UserNotificationPayload::class.java)
                        .fromJson(payload)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                service.showUserRegisteredNotification(notification)
            }
            // This type reads no payload. It shows the notification and then posts
            // UserApprovedNotification on the event bus.
            NotificationType.USER_APPROVED -> {
                service.showUserApprovedNotification()
                postEvent(
                    UserApprovedNotification
                )
            }
            NotificationType.USER_ADDED_TO_GROUP -> {
                val notification = try {
                    // The elvis return inside the argument leaves onMessageReceived entirely, not
                    // just the try block, when "payload" is absent.
                    moshi.adapter(UserAddedToGroupNotificationPayload::class.java)
                        .fromJson(message.data["payload"] ?: return)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                service.showUserAddedToGroupNotification(notification)
            }
            NotificationType.USER_REQUESTED_ACCESS_TO_GROUP -> {
                val notification = try {
                    moshi.adapter(UserRequestedAccessToGroupPayload::class.java)
                        .fromJson(message.data["payload"] ?: return)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                service.showUserRequestedAccessToGroupNotification(notification)
            }
            NotificationType.USER_ACCESS_GRANTED_TO_GROUP -> {
                val notification = try {
                    moshi.adapter(UserAccessGrantedToGroupNotificationPayload::class.java)
                        .fromJson(
                            message.data["payload"] ?: return
                        )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                // The decoded payload is added to the repository before the notification is shown,
                // so it is already stored when the notification appears.
                deepLinkRepository.userAccessGrantedToGroupNotificationPayloads += notification
                service.showUserAccessGrantedToGroupNotification(
                    notification
                )
            }
            NotificationType.USER_ACCESS_DENIED_TO_GROUP -> {
                val notification = try {
                    moshi.adapter(UserAccessDeniedToGroupNotificationPayload::class.java)
                        .fromJson(
                            message.data["payload"] ?: return
                        )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                // Same ordering as the granted branch, using the repository's denied-payload
                // collection.
                deepLinkRepository.userAccessDeniedToGroupNotificationPayloads += notification
                service.showUserAccessDeniedToGroupNotification(
                    notification
                )
            }
            // The payload is a JSON object with nested objects, e.g. {"group":{...},"post":{...}}.
            // It is first read as a generic Map<String, Any>. Each nested value is then
            // re-serialized to JSON and decoded into its typed class.
            NotificationType.POST_PLACED_IN_GROUP -> {
                val anyMap = message.data["payload"]?.let {
                    try {
                        moshi.adapter<Map<String, Any>>(
                            Types.newParameterizedType(
                                Map::class.java,
                                String::class.java,
                                Any::class.java
                            )
                        ).fromJson(it)
                    } catch (e: Exception) {
                        // Unlike the other branches, a failure to parse the outer map is swallowed
                        // without printing a stack trace.
                        null
                    }
                } ?: return
                // Re-encoding with the Any adapter turns the map moshi built back into a JSON
                // string that the typed adapter can read. A missing "group" key or a failed decode
                // returns.
                val group: GroupNotificationPayload = anyMap["group"]?.let { groupAnyMap ->
                    val json = moshi.adapter(Any::class.java).toJson(groupAnyMap)
                    try {
                        moshi.adapter(GroupNotificationPayload::class.java)
                            .fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: return
                val post: PostNotificationPayload = anyMap["post"]?.let { postAnyMap ->
                    val json = moshi.adapter(Any::class.java).toJson(postAnyMap)
                    try {
                        moshi.adapter(PostNotificationPayload::class.java)
                            .fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: return
                // The notification is only shown once both group and post decoded successfully.
                service.showPostPlacedInGroupNotification(group, post)
                // The decoded post itself is posted as an event after the notification is shown.
                postEvent(post)
            }
            // Same two-stage decoding as POST_PLACED_IN_GROUP, but "group", "post" and "comment"
            // must all be present and decodable. No event is posted here.
            NotificationType.COMMENT_ON_POST -> {
                val anyMap = message.data["payload"]?.let {
                    try {
                        moshi.adapter<Map<String, Any>>(
                            Types.newParameterizedType(
                                Map::class.java,
                                String::class.java,
                                Any::class.java
                            )
                        ).fromJson(it)
                    } catch (e: Exception) {
                        null
                    }
                } ?: return
                val group: GroupNotificationPayload = anyMap["group"]?.let { groupAnyMap ->
                    val json = moshi.adapter(Any::class.java).toJson(groupAnyMap)
                    try {
                        moshi.adapter(GroupNotificationPayload::class.java)
                            .fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: return
                val post: PostNotificationPayload = anyMap["post"]?.let { postAnyMap ->
                    val json = moshi.adapter(Any::class.java).toJson(postAnyMap)
                    try {
                        moshi.adapter(PostNotificationPayload::class.java)
                            .fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: return
                val comment: CommentNotificationPayload = anyMap["comment"]?.let { commentAnyMap ->
                    val json = moshi.adapter(Any::class.java).toJson(commentAnyMap)
                    try {
                        moshi.adapter(CommentNotificationPayload::class.java)
                            .fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: return
                service.showCommentOnPostNotification(group, post, comment)
            }
        }
    }

    /**
     * Hands the refreshed token to the session repository inside launchWithSupervisorScope. The
     * result of tryUpdateDeviceToken is not examined here.
     */
    override fun onNewTokenReceived(token: String) {
        launchWithSupervisorScope {
            sessionRepository
                .tryUpdateDeviceToken(token)
        }
    }

    /**
     * Assigning dataSource and delegate before observe means service callbacks reach this
     * controller from construction onward. The observe call is undone by stopObserving in
     * onServiceDestroy.
     */
    init {
        service.dataSource = this
        service.delegate = this
        observe(service)
    }

    /**
     * Only forwards to the default implementation; no extra setup happens on create.
     */
    override fun onServiceCreate() {
        super.onServiceCreate()
    }

    override fun onServiceDestroy() {
        super.onServiceDestroy()
        // Cancelling the MainScope job stops coroutines still running in this scope. Any later
        // launch in it would start already cancelled.
        coroutineContext.cancel()
        stopObserving(service)
    }
}

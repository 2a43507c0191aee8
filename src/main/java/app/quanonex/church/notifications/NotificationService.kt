/*
 * Defines the contract between a notification-showing service and its controller. The controller
 * assigns itself to the mutable dataSource and delegate. Incoming RemoteMessages and token
 * refreshes flow to the Delegate, and the controller calls back one show method per notification
 * kind with already-decoded payloads. Lifecycle events come through ObservableLifecycleService.
 */
package app.quanonex.church.notifications

import app.quanonex.church.common.ui.ObservableLifecycleService
import app.quanonex.church.notifications.payloads.CommentNotificationPayload
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserNotificationPayload
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload
import com.google.firebase.messaging.RemoteMessage

interface NotificationService : ObservableLifecycleService {

    /**
     * DataSource declares no members, so assigning it exposes nothing to the service.
     */
    var dataSource: DataSource
    var delegate: Delegate

    fun showUserAddedToGroupNotification(payload: UserAddedToGroupNotificationPayload)
    fun showUserAccessGrantedToGroupNotification(payload: UserAccessGrantedToGroupNotificationPayload)
    fun showUserAccessDeniedToGroupNotification(payload: UserAccessDeniedToGroupNotificationPayload)
    fun showUserRegisteredNotification(payload: UserNotificationPayload)
    fun showUserApprovedNotification()
    /**
     * Group and post arrive as separate objects, decoded from the nested parts of one message
     * payload.
     */
    fun showPostPlacedInGroupNotification(group: GroupNotificationPayload,
                                          post: PostNotificationPayload)
    fun showCommentOnPostNotification(group: GroupNotificationPayload,
                                      post: PostNotificationPayload,
                                      comment: CommentNotificationPayload)
    fun showUserRequestedAccessToGroupNotification(payload: UserRequestedAccessToGroupPayload)

    /**
     * Receives raw messages and refreshed tokens. The implementor decides which show method, if
     * any, to call.
     */
    interface Delegate {
        fun onMessageReceived(message: RemoteMessage)
        fun onNewTokenReceived(token: String)
    }

    interface DataSource {}
}

/*
 * Deep link that carries the group notification payload about posts placed in a group.
 */
package app.quanonex.church.deeplink

import app.quanonex.church.notifications.payloads.GroupNotificationPayload

class PostsPlacedInGroupNotification(val payload: GroupNotificationPayload) : DeepLink()

/*
 * Adds read-only predicates and derived values on Group for member state, group type, unread
 * posts, thumbnail and description, plus a factory for the church group whose name comes from a
 * string resource.
 */
@file:JvmName("GroupKt")

package app.quanonex.church.model

import android.content.res.Resources

import app.quanonex.church.common.extension.core.isNotNullOrBlank

/**
 * Groups with the same _id share this value, and distinct ids can still collide.
 */
val Group.notificationId: Int
    get() = _id.hashCode()

fun Group.isApprovedMember() = groupMemberState == GroupMemberState.APPROVED

fun Group.isPendingMember() = groupMemberState == GroupMemberState.PENDING

fun Group.isHome() = type == GroupType.HOME

fun Group.isStart() = type == GroupType.START

fun Group.isMyChurch() = type == GroupType.MY_CHURCH

val Group.thumbnailKey: String?
    get() = image?.thumbnailKey

val Group.hasUnreadPosts: Boolean
    get() = numberOfUnreadPosts > 0

val Group.hasReadAllPosts: Boolean
    get() = !hasUnreadPosts

/**
 * The empty _id means every group built here shares one notificationId.
 */
fun createMyChurchGroup(church: Church, image: Image?, resources: Resources) =
    Group(
        _id = "",
        type = GroupType.MY_CHURCH,
        name = resources.getString(church.myChurchGroupNameResourceId),
        description = null,
        image = image,
        canEdit = false
    )

val Group.hasDescription: Boolean
    get() = description.isNotNullOrBlank()

/*
 * Extensions for SharedGroup: a description check, a START-type test, and a Group conversion that
 * takes the approved member count and leaves membership state and loading at their defaults.
 */
@file:JvmName("SharedGroupKt")

package app.quanonex.church.post

import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupType

val SharedGroup.hasDescription: Boolean
    get() = description.isNotNullOrBlank()

fun SharedGroup.isStart(): Boolean = type == GroupType.START

fun Group.toSharedGroup() = SharedGroup(
    id = _id,
    name = name,
    type = type,
    description = description,
    image = image,
    numberOfMembers = numberOfApprovedMembers
)

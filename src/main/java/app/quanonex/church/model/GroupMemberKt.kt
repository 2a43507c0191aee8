/*
 * Adds the negated approval check, true whenever isApproved is false.
 */
@file:JvmName("GroupMemberKt")

package app.quanonex.church.model

fun GroupMember.isUnapproved(): Boolean = !isApproved

/*
 * Maps a Role to RoleEnum by name; valueOf throws on unknown names.
 */
@file:JvmName("RoleKt")

package app.quanonex.church.model

fun Role.isApprovedUser() = toEnum() == RoleEnum.APPROVED_USER

fun Role.toEnum() = RoleEnum.valueOf(name)

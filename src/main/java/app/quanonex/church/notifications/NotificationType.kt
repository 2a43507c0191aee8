/*
 * Names each notification kind with the string used as intent action and group key, and parses
 * such strings back.
 */
package app.quanonex.church.notifications

enum class NotificationType(val value: String) {
    USER_REGISTERED("USER_REGISTERED"),
    USER_APPROVED("USER_APPROVED"),
    USER_ADDED_TO_GROUP("USER_ADDED_TO_GROUP"),
    USER_REQUESTED_ACCESS_TO_GROUP("USER_REQUESTED_ACCESS_TO_GROUP"),
    USER_ACCESS_GRANTED_TO_GROUP("USER_ACCESS_GRANTED_TO_GROUP"),
    USER_ACCESS_DENIED_TO_GROUP("USER_ACCESS_DENIED_TO_GROUP"),
    POST_PLACED_IN_GROUP("POST_PLACED_IN_GROUP"),
    COMMENT_ON_POST("COMMENT_ON_POST");
}

/**
 * The match is exact and case-sensitive: "COMMENT_ON_POST" gives COMMENT_ON_POST, and any other
 * string gives null.
 */
fun String.toNotificationType() = NotificationType.values().firstOrNull { it.value == this }

package app.quanonex.church.donkey

/**
 * The informative (non-error) messages the app shows. Some take parameters that fill in their
 * text, such as a group's name.
 */
enum class InformationMessageType {
    ACCOUNT_CONFIRMED,
    ADDED_TO_GROUP,
    ANDROID_CAMERA_PERMISSION_DENIED,
    ANDROID_STORAGE_PERMISSION_DENIED,
    CONFIRM_ACCOUNT_EMAIL_SEND_AGAIN,
    EVENT_SUCCESSFULLY_CREATED,
    FORGOT_PASSWORD_EMAIL_SEND_AGAIN,
    GROUP_ACCESS_REQUESTED,
    GROUP_ACCESS_REQUEST_WITHDRAWN,
    MFA_CONFIRMATION_CODE_SEND_AGAIN,
    PASSWORD_SUCCESSFULLY_CHANGED
}

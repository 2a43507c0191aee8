/*
 * Names the numeric error codes the server can return, grouped by leading digit.
 * DonkeyApiException.type picks a constant by scanning values() for the first matching code, so
 * each code must stay unique here.
 */
package app.quanonex.church.api

/**
 * code is matched against the error body's code field; a number with no constant here, such as
 * 1001, resolves to a null type.
 */
enum class DonkeyApiErrorTypes(val code: Int) {
    AUTHORIZATION_HEADER_REQUIRED(1000),
    INVALID_CONFIRMATION_CODE(1009),
    EXPIRED_CONFIRMATION_CODE(1010),
    ATTEMPT_LIMIT_EXCEEDED(1014),
    APP_VERSION_NOT_SUPPORTED(1027),
    OS_VERSION_NOT_SUPPORTED(1028),
    PHONE_NUMBER_ALREADY_VERIFIED(1029),

    // 2000 + is related to authentication
    INVALID_USERNAME_OR_PASSWORD(2001),
    ACCESS_TOKEN_EXPIRED(2002),
    ACCESS_TOKEN_REVOKED(2003),
    REFRESH_TOKEN_REVOKED(2004),
    NOT_AUTHORIZED_EXCEPTION(2005),
    INVALID_REFRESH_TOKEN(2006),
    INVALID_AUTHORIZATION_HEADER(2008),
    INVALID_MFA_SESSION(2010),

    // 3000 + is related to permissions
    PERMISSION_DENIED(3000),

    // 4000 + is related to not found errors
    SIGNED_IN_USER_NOT_FOUND(4000),
    GROUP_NOT_FOUND(4005),
    GROUP_MEMBER_NOT_FOUND(4006),
    POST_NOT_FOUND(4007),
    COMMENT_NOT_FOUND(4008),
    CHARITY_NOT_FOUND(4009),
    FUNDRAISER_NOT_FOUND(4010),
    FILE_NOT_FOUND(4012),
    EVENT_NOT_FOUND(4013),
    USER_NOT_FOUND(4014),

    // 6000 + is related to SKG service errors
    SKG_SERVICE_UNAVAILABLE(6000),
}

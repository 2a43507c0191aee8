/*
 * Predicates that compare the raw code with one enum constant's code, so any unknown code simply
 * yields false.
 */
package app.quanonex.church.api

fun DonkeyApiException.isInvalidUsernameOrPassword(): Boolean {
    return this.code == DonkeyApiErrorTypes.INVALID_USERNAME_OR_PASSWORD.code
}

fun DonkeyApiException.isInvalidConfirmationCode(): Boolean {
    return this.code == DonkeyApiErrorTypes.INVALID_CONFIRMATION_CODE.code
}

fun DonkeyApiException.isExpiredConfirmationCode(): Boolean {
    return this.code == DonkeyApiErrorTypes.EXPIRED_CONFIRMATION_CODE.code
}

/**
 * One code, 2010, covers both an invalid and an expired session, so this cannot tell the two
 * apart.
 */
fun DonkeyApiException.isInvalidOrExpiredMFASession(): Boolean {
    return this.code == DonkeyApiErrorTypes.INVALID_MFA_SESSION.code
}

/**
 * App and OS version use distinct codes, 1027 and 1028, so a caller must check both to catch
 * either unsupported-version failure.
 */
fun DonkeyApiException.isUnsupportedAppVersion(): Boolean {
    return this.code == DonkeyApiErrorTypes.APP_VERSION_NOT_SUPPORTED.code
}

fun DonkeyApiException.isUnsupportedOSVersion(): Boolean {
    return this.code == DonkeyApiErrorTypes.OS_VERSION_NOT_SUPPORTED.code
}

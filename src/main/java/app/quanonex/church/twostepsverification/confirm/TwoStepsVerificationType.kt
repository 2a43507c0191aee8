package app.quanonex.church.twostepsverification.confirm

/**
 * Why a confirmation code is asked for: to finish signing in (SIGN_IN), or to confirm the phone
 * number that two-step verification is being turned on for (ENABLE).
 */
enum class TwoStepsVerificationType {
    ENABLE,
    SIGN_IN
}

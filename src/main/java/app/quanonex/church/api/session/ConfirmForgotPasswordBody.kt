/*
 * Request body completing a password reset with a confirmation code and the new password.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep

@Keep
data class ConfirmForgotPasswordBody(
    val confirmationCode: String,
    val emailAddress: String,
    val applicationId: String,
    val password: String
)

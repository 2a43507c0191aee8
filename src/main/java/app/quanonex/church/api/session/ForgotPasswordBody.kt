/*
 * Request body asking for a password reset for an email address and application.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep

@Keep
data class ForgotPasswordBody(
    val emailAddress: String,
    val applicationId: String
)

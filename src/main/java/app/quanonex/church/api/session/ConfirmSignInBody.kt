/*
 * Request body that finishes sign-in by sending a confirmation code together with a session
 * string.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep

@Keep
data class ConfirmSignInBody(
    val emailAddress: String,
    val applicationId: String,
    val session: String,
    val confirmationCode: String
)

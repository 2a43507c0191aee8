/*
 * Maps an unauthorized API error to user-facing text: wrong credentials get the invalid username
 * or password message, a revoked access or refresh token gets the invalid-session message, and any
 * other type the generic one.
 */
package app.quanonex.church.api

import android.content.Context

import app.quanonex.church.R

import retrofit2.Response

class UnauthorizedException(
    response: Response<*>,
    errorBody: DonkeyApiErrorBody
) : DonkeyApiException(response, errorBody) {

    override fun localizedMessage(context: Context) : String {
        val messageResId = when (type) {
            DonkeyApiErrorTypes.INVALID_USERNAME_OR_PASSWORD -> R.string.message_invalid_username_or_password
            DonkeyApiErrorTypes.ACCESS_TOKEN_REVOKED, DonkeyApiErrorTypes.REFRESH_TOKEN_REVOKED -> R.string.message_invalid_session
            else -> R.string.message_something_went_wrong
        }
        return context.getString(messageResId)
    }
}

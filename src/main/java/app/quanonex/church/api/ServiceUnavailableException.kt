/*
 * Turns a service-unavailable API error into user-facing text: the maintenance message when the
 * error type is SKG_SERVICE_UNAVAILABLE, and a generic error message for any other type.
 */
package app.quanonex.church.api

import android.content.Context

import app.quanonex.church.R

import retrofit2.Response

class ServiceUnavailableException(
    response: Response<*>,
    errorBody: DonkeyApiErrorBody
) : DonkeyApiException(response, errorBody) {

    override fun localizedMessage(context: Context) : String {
        val messageResId = when (type) {
            DonkeyApiErrorTypes.SKG_SERVICE_UNAVAILABLE -> R.string.message_maintenance_skg
            else -> R.string.message_something_went_wrong
        }
        return context.getString(messageResId)
    }
}

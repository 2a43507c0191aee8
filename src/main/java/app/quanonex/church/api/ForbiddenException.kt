/*
 * Only PERMISSION_DENIED gets its own message; every other code, including one whose type is null,
 * falls back to the generic something-went-wrong string.
 */
package app.quanonex.church.api

import android.content.Context
import app.quanonex.church.R
import retrofit2.Response

class ForbiddenException(response: Response<*>, errorBody: DonkeyApiErrorBody): DonkeyApiException(response, errorBody) {
    override fun localizedMessage(context: Context): String {
        return when (type) {
            DonkeyApiErrorTypes.PERMISSION_DENIED -> {
                context.getString(R.string.message_permission_denied)
            }
            else -> {
                context.getString(R.string.message_something_went_wrong)
            }
        }
    }
}

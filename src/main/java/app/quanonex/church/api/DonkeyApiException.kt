/*
 * Base for API failures that carry a parsed error body; each subclass turns the resolved error
 * type into user-facing text.
 */
package app.quanonex.church.api

import android.content.Context
import retrofit2.HttpException
import retrofit2.Response

sealed class DonkeyApiException(response: Response<*>, val errorBody: DonkeyApiErrorBody) : HttpException(response) {

    val code: Int
        get() = errorBody.code

    val type: DonkeyApiErrorTypes?
        get() {
            // Null when no constant has this code, which the subclasses' else branches handle.
            return DonkeyApiErrorTypes.values().find { it.code == code }
        }

    abstract fun localizedMessage(context: Context): String?
}

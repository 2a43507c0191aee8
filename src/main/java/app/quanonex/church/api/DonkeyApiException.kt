package app.quanonex.church.api

import android.content.Context
import mg.h_2
import mg.x_2

sealed class DonkeyApiException(response: x_2<*>, val errorBody: DonkeyApiErrorBody) : h_2(response) {

    val code: Int
        get() = errorBody.code

    val type: DonkeyApiErrorTypes?
        get() {
            // A linear scan over all entries; a code the enum lacks gives null, so callers must
            // handle that.
            return DonkeyApiErrorTypes.values().find { it.code == code }
        }

    abstract fun localizedMessage(context: Context): String?
}

/*
 * Adds a property to Retrofit's HttpException that reads the error body text and parses it with
 * Moshi into a DonkeyApiErrorBody, giving null when there is no body or parsing throws.
 */
package app.quanonex.church.api

import app.quanonex.church.common.extension.json.moshi
import retrofit2.HttpException

val HttpException.donkeyApiErrorBody: DonkeyApiErrorBody?
get() {
    val string = this.response()?.errorBody()?.string()
    return try {
        string?.let {
            moshi.adapter(DonkeyApiErrorBody::class.java).fromJson(it)
        }

    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        null
    }
}

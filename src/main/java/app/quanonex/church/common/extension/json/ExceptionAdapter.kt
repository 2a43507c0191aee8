/*
 * Moshi adapter for Exception: an empty string reads as null, any other as a bare Exception();
 * writing yields an empty string.
 */
package app.quanonex.church.common.extension.json

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ExceptionAdapter {
    @FromJson
    fun fromJson(exception: String): Exception? {
        return if (exception.isNullOrEmpty()) {
            null
        } else {
            Exception()
        }
    }

    @ToJson
    fun toJson(value: Exception): String {
        return ""
    }
}

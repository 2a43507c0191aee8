/*
 * Moshi adapter converting an Android Uri to and from its string form with Uri.parse and toString.
 */
package app.quanonex.church.common.extension.json

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UriAdapter {
    @FromJson
    fun fromJson(jsonString: String): Uri? {
        return Uri.parse(jsonString)
    }

    @ToJson
    fun toJson(value: Uri): String {
        return value.toString()
    }
}

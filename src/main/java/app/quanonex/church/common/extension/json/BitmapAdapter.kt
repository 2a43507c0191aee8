/*
 * Moshi adapter pair for Bitmap: every string reads as null and every bitmap writes as an empty
 * string.
 */
package app.quanonex.church.common.extension.json

import android.graphics.Bitmap
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BitmapAdapter {
    @FromJson
    fun fromJson(bitmap: String): Bitmap? {
        return null
    }

    @ToJson
    fun toJson(value: Bitmap): String {
        return ""
    }
}

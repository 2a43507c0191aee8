/*
 * Serializes only a Video's two keys to a JSON object string with Moshi, leaving out the image
 * dimensions.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.json.moshi

fun Video.toRequestBody(): String {
    val map = mapOf(Pair("key", key), Pair("imageKey", imageKey))
    val moshiMapAdapter = moshi.adapter(Map::class.java)
    return moshiMapAdapter.toJson(map)
}

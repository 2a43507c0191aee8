package app.quanonex.church.model

import app.quanonex.church.common.extension.json.moshi

/**
 * Only key and thumbnailKey are sent, as for a video; image dimensions are left out.
 */
fun Image.toRequestBody(): String {
    val map = mapOf(Pair("key", key), Pair("thumbnailKey", thumbnailKey))
    return moshi.adapter(Map::class.java).toJson(map)
}

/*
 * Serializes a remote PDF's name, keys and size to a JSON object string via Moshi.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.json.moshi

fun RemotePdf.toRequestBody(): String =
    mapOf(
        "name" to name,
        "key" to key,
        "imageKey" to imageKey,
        "size" to size
    ).let {
        moshi.adapter(Map::class.java).toJson(it)
    }

package app.quanonex.church.common

import android.os.Bundle
import app.quanonex.church.common.extension.json.fromJson
import app.quanonex.church.common.extension.json.moshi
import com.squareup.moshi.adapter

/**
 * Wraps the Bundle a view saves and restores its state in. Controllers may use the Bundle itself,
 * or put and get whole model values, which are stored as JSON strings under the key.
 */
class BetterBundle(val bundle: Bundle) {

    /**
     * Stores value as JSON under key; a null value removes the key.
     */
    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> put(key: String, value: T?) {
        if (value == null) {
            bundle.remove(key)
        } else {
            bundle.putString(key, moshi.adapter<T>().toJson(value))
        }
    }

    /**
     * bundle[key] = value: the same as put.
     */
    inline operator fun <reified T> set(key: String, value: T?) = put(key, value)

    /**
     * The value put under key, or null when the key is absent or its JSON does not parse as T.
     */
    inline operator fun <reified T> get(key: String): T? = fromJson<T>(bundle.getString(key))
}

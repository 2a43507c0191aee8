/*
 * Builds one shared Moshi instance with the project's adapters and wraps it in reified helpers
 * that parse JSON into objects, lists, maps or loose maps and write objects back. The parse
 * helpers return null for null input or on failure, rethrowing only when throwOnError is set. The
 * OptIn is needed for the typeOf-based adapter<T>() extension.
 */
@file:OptIn(ExperimentalStdlibApi::class)

package app.quanonex.church.common.extension.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

inline fun <reified T> fromJson(json: String?, throwOnError: Boolean = false): T? {
    if (json != null) {
        try {
            // Only this helper prints the stack trace before swallowing or rethrowing; the literal
            // JSON null also returns null.
            return moshi.adapter<T>().fromJson(json)
        } catch (exception: Exception) {
            exception.printStackTrace()
            if (throwOnError) {
                throw exception
            }
        }
    }
    return null
}

inline fun <reified T> fromListJson(json: String?, throwOnError: Boolean = false): List<T>? {
    if (json != null) {
        try {
            return moshi.adapter<List<T>>().fromJson(json)
        } catch (exception: Exception) {
            if (throwOnError) {
                throw exception
            }
        }
    }
    return null
}

inline fun <reified K, reified V> fromMapJson(json: String?, throwOnError: Boolean = false): Map<K, V>? {
    if (json != null) {
        try {
            return moshi.adapter<Map<K, V>>().fromJson(json)
        } catch (exception: Exception) {
            if (throwOnError) {
                throw exception
            }
        }
    }
    return null
}

inline fun <reified T> T.toJson(): String =
    moshi.adapter<T>().toJson(this)

inline fun <reified T> List<T>.toJson(): String =
    moshi.adapter<List<T>>().toJson(this)

fun String.toJsonList(throwOnError: Boolean = false): List<Any?>? {
    return try {
        val listType = Types.newParameterizedType(List::class.java, Any::class.java)
        val adapter: JsonAdapter<List<Any?>> = moshi.adapter(listType)
        // Untyped elements come back as Moshi's defaults, so a number like 2 arrives as the Double
        // 2.0.
        adapter.fromJson(this)
    } catch (exception: Exception) {
        if (throwOnError) {
            throw exception
        }
        null
    }
}

fun String.toJsonObject(throwOnError: Boolean = false): JSONMap? {
    return try {
        val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        val adapter: JsonAdapter<Map<String, Any?>> = moshi.adapter(mapType)
        // Fails, and so returns null by default, when the top-level JSON is not an object.
        adapter.fromJson(this)
    } catch (exception: Exception) {
        if (throwOnError) {
            throw exception
        }
        null
    }
}

val moshi: Moshi =
    Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .add(UriAdapter())
        .add(DateTimeAdapter())
        .add(LocalDateAdapter())
        .add(UserAdapter())
        .add(ExceptionAdapter())
        .add(BitmapAdapter())
        .build()

/*
 * Typed getters over a JSONMap that return null instead of throwing when a key is missing or holds
 * another type.
 */
package app.quanonex.church.common.extension.json

fun JSONMap.boolean(key: String): Boolean? = get(key) as? Boolean

fun JSONMap.double(key: String): Double? = number(key)?.toDouble()

/**
 * A missing key becomes the string "null"; a name matching no constant, case-sensitively, returns
 * null.
 */
inline fun <reified T : Enum<T>> JSONMap.enum(key: String): T? = try {
    enumValueOf<T>(get(key).toString())
} catch (e: IllegalArgumentException) {
    null
}

inline fun <reified T : Enum<T>> JSONMap.enumList(key: String): List<T>? =
    list(key)?.mapNotNull {
        try {
            enumValueOf<T>(it.toString())
        } catch (e: IllegalArgumentException) {
            null
        }
    }

fun JSONMap.float(key: String): Float? = number(key)?.toFloat()

/**
 * Truncates toward zero, e.g. 3.7 gives 3.
 */
fun JSONMap.int(key: String): Int? = number(key)?.toInt()

// Keeps only the entries with string keys
fun JSONMap.json(key: String): JSONMap? = (get(key) as? Map<*, *>)?.filter { it.key is String }?.mapKeys {
    it.key as String
}

fun JSONMap.list(key: String): List<Any>? = get(key) as? List<Any>

inline fun <reified U> JSONMap.listOf(key: String): List<U>? =
    list(key)?.mapNotNull { it as? U }

fun JSONMap.long(key: String): Long? = number(key)?.toLong()

fun JSONMap.number(key: String): Number? = get(key) as? Number

fun JSONMap.string(key: String): String? = get(key) as? String

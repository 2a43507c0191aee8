/*
 * Stores and reads typed values in SharedPreferences by key. Boolean, Int, Long, Float and String
 * use their own slots, and any other type is kept as a Moshi JSON string. get picks its reader
 * from the reified type, so a read must ask for the type that set wrote, and the typed helpers
 * only fix that type.
 */
package app.quanonex.church.common.extension.android

import android.content.SharedPreferences

import androidx.annotation.WorkerThread

import app.quanonex.church.common.extension.json.moshi

@WorkerThread
inline operator fun <reified T: Any> SharedPreferences.set(key: String, value: T?) {

    // Remove value, as it is nullified.
    if (null == value) {

        // Setting null deletes the key, so a later get returns null through the contains check.
        remove(key)

        return
    }

    when (value) {
        is Boolean -> edit().putBoolean(key, value).apply()
        is Int -> edit().putInt(key, value).apply()
        is Long -> edit().putLong(key, value).apply()
        is Float -> edit().putFloat(key, value).apply()
        is String -> edit().putString(key, value).apply()
        // Any other type is stored as JSON.
        else -> edit().putString(key, moshi.adapter(T::class.java).toJson(value)).apply()
    }

}

@WorkerThread
fun SharedPreferences.remove(key: String) = edit().remove(key).apply()

@Suppress("UNCHECKED_CAST")
@WorkerThread
inline operator fun <reified T: Any> SharedPreferences.get(key: String): T? {


    // Without this check a missing key would read back as a default below, such as 0 or false,
    // instead of null.
    if (!contains(key)) return null

    return try {
        when (T::class) {
            Boolean::class -> getBoolean(key, false) as T
            Int::class -> getInt(key, 0) as T
            Long::class -> getLong(key, 0) as T
            Float::class -> getFloat(key, 0f) as T
            String::class -> getString(key, null) as T
            // Any other type is read from its JSON form.
            else -> getString(key, null)?.let { json ->
                try {
                    // Malformed JSON, or a type Moshi cannot adapt, is printed and yields null.
                    moshi.adapter(T::class.java).fromJson(json)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }
    catch (e: ClassCastException) {
        // Reading a slot of another type throws here, for example getInt on a key saved as a
        // String, and that read then returns null.
        null
    }

}

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.bool(key: String) = get<Boolean>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.int(key: String) = get<Int>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.long(key: String) = get<Long>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.float(key: String) = get<Float>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.string(key: String) = get<String>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.jsonObject(key: String) = get<Map<String, Any?>>(key)

@Suppress("UNCHECKED_CAST")
@WorkerThread
fun SharedPreferences.jsonList(key: String) = get<List<Any?>>(key)

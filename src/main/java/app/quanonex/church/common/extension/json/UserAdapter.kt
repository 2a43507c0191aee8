/*
 * Handles the polymorphic User type by using the JSON "type" field to pick SignedInUser,
 * ChurchMember or GroupMember. Reading turns the incoming map back into a string and parses it
 * with the concrete class adapter. Writing does the reverse, serializing with the concrete adapter
 * and re-reading the result as a map for Moshi to emit. Unknown or failing input yields null.
 */
package app.quanonex.church.common.extension.json

import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.model.UserType
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types

class UserAdapter {
    @FromJson
    fun fromJson(user: JSONMap): User? {
        // Matches the exact enum name, e.g. "CHURCH_MEMBER"; a missing or unknown type gives null.
        return when (user["type"]) {
            UserType.SIGNED_IN_USER.name -> {
                // The map is already parsed, so it is written back to a JSON string for the
                // concrete adapter to read.
                val jsonString = moshi.adapter(Map::class.java).toJson(user)
                try {
                    moshi.adapter(SignedInUser::class.java).fromJson(jsonString)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    null
                }
            }
            UserType.CHURCH_MEMBER.name -> {
                val jsonString = moshi.adapter(Map::class.java).toJson(user)
                try {
                    moshi.adapter(ChurchMember::class.java).fromJson(jsonString)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    null
                }
            }
            UserType.GROUP_MEMBER.name -> {
                val jsonString = moshi.adapter(Map::class.java).toJson(user)
                try {
                    moshi.adapter(GroupMember::class.java).fromJson(jsonString)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    null
                }
            }
            else -> null
        }
    }

    @ToJson
    fun toJson(value: User): JSONMap? {
        val jsonString =
            when (value) {
                is SignedInUser -> {
                    moshi.adapter(SignedInUser::class.java).toJson(value)
                }
                is ChurchMember -> {
                    moshi.adapter(ChurchMember::class.java).toJson(value)
                }
                is GroupMember -> {
                    moshi.adapter(GroupMember::class.java).toJson(value)
                }
                else -> return null
            }
        return try {
            // Converting back to a map lets this adapter return the object form that Moshi then
            // writes out.
            moshi.adapter<Any>(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java)).fromJson(jsonString) as? Map<String, Any?>
        } catch (exception: Exception) {
            null
        }
    }
}

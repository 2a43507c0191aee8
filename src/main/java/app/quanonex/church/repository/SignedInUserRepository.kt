package app.quanonex.church.repository

import android.content.SharedPreferences
import app.quanonex.church.common.extension.json.getMoshi
import app.quanonex.church.model.SignedInUser

val SharedPreferences.signedInUser: SignedInUser?
    get() {
        // A missing key, a non-string value or unparseable JSON all yield null.
        if (!contains("user")) {
            return null
        }

        // A value of another type stored under the key counts as no user
        val json = try {
            getString("user", null)
        } catch (e: ClassCastException) {
            null
        }

        return json?.let {
            try {
                getMoshi().adapter(SignedInUser::class.java).fromJson(it)
            } catch (e: Exception) {
                // Bad JSON is logged and treated as no user instead of crashing.
                e.printStackTrace()
                null
            }
        }
    }

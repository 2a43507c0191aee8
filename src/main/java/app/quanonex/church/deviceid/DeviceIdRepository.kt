package app.quanonex.church.deviceid

import android.content.SharedPreferences
import androidx.annotation.Keep
import java.util.UUID

/**
 * The id this installation sends with its device token and statistics: a random UUID made the
 * first time it is read and kept in the encrypted preferences, so it stays the same across starts
 * and sign-outs.
 */
class DeviceIdRepository(private val encryptedPreferences: SharedPreferences) {

    @Keep
    companion object {
        /**
         * Renaming this key makes a new id for every installation.
         */
        private const val DEVICE_ID_KEY = "device_id"
    }

    val deviceId: String by lazy {
        encryptedPreferences.getString(DEVICE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also {
                encryptedPreferences.edit().putString(DEVICE_ID_KEY, it).apply()
            }
    }
}

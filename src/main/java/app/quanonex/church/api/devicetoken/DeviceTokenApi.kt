package app.quanonex.church.api.devicetoken

import androidx.annotation.Keep

/**
 * Facilitates the Api functionality for device tokens.
 */
@Keep
interface DeviceTokenApi {

    /**
     * Updates the access token to be used in API requests as Authorization header.
     */
    fun setAccessToken(accessToken: String?)

    /**
     * Add a device token for push notifications.
     *
     * @param token
     *   The push notification token
     * @param deviceId
     *   An Id identifying the device
     */
    suspend fun addDeviceToken(token: String, deviceId: String)
}

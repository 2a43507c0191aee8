package app.quanonex.church.api.devicetoken

import androidx.annotation.Keep

/**
 * A simple api body used to add device tokens.
 */
@Keep
data class AddDeviceTokenBody(
    val token: String,
    val deviceId: String,
)

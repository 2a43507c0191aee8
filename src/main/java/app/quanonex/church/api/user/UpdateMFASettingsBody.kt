package app.quanonex.church.api.user

import androidx.annotation.Keep

/**
 * Enabling sends the phone number the confirmation code goes to; disabling sends a null number.
 */
@Keep
data class UpdateMFASettingsBody(
    val isEnabled: Boolean,
    val phoneNumber: String?
)

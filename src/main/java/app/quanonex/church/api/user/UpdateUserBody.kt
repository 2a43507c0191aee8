package app.quanonex.church.api.user

import androidx.annotation.Keep
import app.quanonex.church.model.Address
import org.joda.time.LocalDate

/**
 * The whole profile is sent; a null field clears it.
 */
@Keep
data class UpdateUserBody(
    val firstName: String,
    val lastName: String,
    val phoneNumber: String?,
    val mobilePhoneNumber: String?,
    val address: Address?,
    val birthday: LocalDate?,
    val functions: List<String>,
    val about: String?,
    val isEmailAddressHidden: Boolean
)

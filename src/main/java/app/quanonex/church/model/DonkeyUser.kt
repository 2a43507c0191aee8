/*
 * Immutable user record of type DONKEY that implements User. Updates never mutate it; each one
 * returns a new instance built with the data-class copy. copyProperties takes the editable profile
 * fields from an UpdateUserProperties, and copyImage replaces only the image.
 */
package app.quanonex.church.model

import org.joda.time.LocalDate

data class DonkeyUser(
    override val type: UserType = UserType.DONKEY,
    override val _id: String,
    override val emailAddress: String,
    override val firstName: String? = null,
    override val lastName: String? = null,
    override val phoneNumber: String? = null,
    override val mobilePhoneNumber: String? = null,
    override val address: Address? = null,
    override val birthday: LocalDate? = null,
    override val functions: List<String> = emptyList(),
    override val about: String? = null,
    override val image: Image? = null,
    override val isEmailAddressHidden: Boolean = false
) : User {

    /**
     * Each editable field is overwritten with the update's value, so a null or empty value in the
     * update clears that field. _id, type, emailAddress and image are kept unchanged.
     */
    override fun copyProperties(updateUserProperties: UpdateUserProperties): DonkeyUser {
        return copy(
            firstName = updateUserProperties.firstName,
            lastName = updateUserProperties.lastName,
            phoneNumber = updateUserProperties.phoneNumber,
            mobilePhoneNumber = updateUserProperties.mobilePhoneNumber,
            address = updateUserProperties.address,
            birthday = updateUserProperties.birthday,
            functions = updateUserProperties.functions,
            about = updateUserProperties.about,
            isEmailAddressHidden = updateUserProperties.isEmailAddressHidden
        )
    }

    /**
     * Only the image changes here; every other field keeps its current value.
     */
    override fun copyImage(image: Image): DonkeyUser {
        return copy(image = image)
    }

}

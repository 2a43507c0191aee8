/*
 * Holds a church member's profile as an immutable User whose type defaults to CHURCH_MEMBER.
 * Nothing is changed in place: copyImage and copyProperties each return a new instance with only
 * their named fields replaced. _id, emailAddress, type, isApproved and canEditOrDeleteUser always
 * carry over unchanged.
 */
package app.quanonex.church.model

import org.joda.time.LocalDate

data class ChurchMember(
        override val type: UserType = UserType.CHURCH_MEMBER,
        override val _id: String,
        override val emailAddress: String,
        override val firstName: String?,
        override val lastName: String?,
        override val phoneNumber: String?,
        override val mobilePhoneNumber: String?,
        override val address: Address?,
        override val birthday: LocalDate?,
        override val functions: List<String> = listOf(),
        override val about: String?,
        override val image: Image?,
        override val isEmailAddressHidden: Boolean = false,
        val isApproved: Boolean = false,
        val canEditOrDeleteUser: Boolean = false
) : User {
    override fun copyImage(image: Image): ChurchMember = copy(image = image)

    /**
     * Every editable field is taken from updateUserProperties exactly as given, so a null there
     * overwrites a stored value instead of keeping it. functions is replaced as a whole list, not
     * merged.
     */
    override fun copyProperties(updateUserProperties: UpdateUserProperties): ChurchMember = copy(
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

/*
 * Represents a User seen from a group, adding admin and approval flags to the shared profile
 * fields. Both update methods return a new instance through copy and leave the receiver unchanged;
 * copyProperties overwrites the editable profile fields but keeps _id, emailAddress, image, type,
 * isAdmin and isApproved.
 */
package app.quanonex.church.model

import org.joda.time.LocalDate

/**
 * type defaults to GROUP_MEMBER, so callers normally pass only the profile data.
 */
data class GroupMember(
    override val type: UserType = UserType.GROUP_MEMBER,
    override val _id: String,
    override val emailAddress: String,
    override val firstName: String?,
    override val lastName: String?,
    override val phoneNumber: String?,
    override val mobilePhoneNumber: String?,
    override val address: Address?,
    override val birthday: LocalDate?,
    override val functions: List<String> = emptyList(),
    override val about: String?,
    override val image: Image?,
    override val isEmailAddressHidden: Boolean = false,
    val isAdmin: Boolean = false,
    val isApproved: Boolean = false
) : User {

    /**
     * Replaces only the image and keeps every other field.
     */
    override fun copyImage(image: Image): GroupMember =
        copy(image = image)

    /**
     * If you introduce a new property, add it here!
     */
    override fun copyProperties(updateUserProperties: UpdateUserProperties): GroupMember =
        copy(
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

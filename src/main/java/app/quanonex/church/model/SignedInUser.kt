/*
 * Holds the profile and permission flags of the signed-in user as an immutable User, so every
 * change yields a new instance through the data-class copy. Image changes and profile edits each
 * have their own copy method, and both leave the id, email address, type, permission flags and MFA
 * fields unchanged.
 */
package app.quanonex.church.model

import org.joda.time.LocalDate

/**
 * Most permission flags default to false, while notification settings and account deletion default
 * to true, so a user built with only an id and email address gets just those two.
 */
data class SignedInUser(
    override val type: UserType = UserType.SIGNED_IN_USER,
    override val _id: String,
    override val emailAddress: String,
    override val firstName: String? = null,
    override val lastName: String? = null,
    override val phoneNumber: String? = null,
    override val mobilePhoneNumber: String? = null,
    override val address: Address? = null,
    override val birthday: LocalDate? = null,
    override val functions: List<String> = listOf<String>(),
    override val about: String? = null,
    override val image: Image? = null,
    override val isEmailAddressHidden: Boolean = false,
    val canSeeGroups: Boolean = false,
    val canSeeChurchMembers: Boolean = false,
    val canSeeNotificationSettings: Boolean = true,
    val canApproveOrDenyChurchMembers: Boolean = false,
    val canCreateOrUpdateCauses: Boolean = false,
    val canCreateEventsForHomeGroup: Boolean = false,
    val canCreateOrEditRestrictedGroups: Boolean = false,
    val canCreateOrEditStartGroups: Boolean = false,
    val canDeleteAccount: Boolean = true,
    val canReportUGC: Boolean = false,
    val canSeeMFASettings: Boolean = false,
    val isMFAEnabled: Boolean = false,
    val mfaPhoneNumber: String? = null,
) : User {

    override fun copyImage(image: Image): SignedInUser =
        this.copy(image = image)

    /**
     * Every listed field takes the update's value, so a null there clears the stored value rather
     * than keeping it.
     */
    override fun copyProperties(updateUserProperties: UpdateUserProperties): SignedInUser =
        this.copy(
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

/*
 * Extension helpers on SignedInUser: a profile completeness check and two converters that copy the
 * shared profile fields into a GroupMember or a DonkeyUser.
 */
package app.quanonex.church.model

/**
 * Requires first name, last name and image to be set; phone numbers, address and the other fields
 * are not checked.
 */
val SignedInUser.isProfileCreated: Boolean
    get() = firstName != null && lastName != null && image != null

/**
 * The resulting member is always approved; only the admin flag is left to the caller.
 */
fun SignedInUser.toApprovedGroupMember(isAdmin: Boolean): GroupMember = GroupMember(
    _id = _id,
    emailAddress = emailAddress,
    firstName = firstName,
    lastName = lastName,
    phoneNumber = phoneNumber,
    mobilePhoneNumber = mobilePhoneNumber,
    address = address,
    birthday = birthday,
    functions = functions,
    about = about,
    image = image,
    isAdmin = isAdmin,
    isApproved = true
)

/**
 * Copies the same profile fields as the group member mapping, but with no admin or approval flags.
 */
fun SignedInUser.toDonkeyUser(): DonkeyUser = DonkeyUser(
    _id = _id,
    emailAddress = emailAddress,
    firstName = firstName,
    lastName = lastName,
    phoneNumber = phoneNumber,
    mobilePhoneNumber = mobilePhoneNumber,
    address = address,
    birthday = birthday,
    functions = functions,
    about = about,
    image = image
)

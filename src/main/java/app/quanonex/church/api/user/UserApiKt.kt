/*
 * Maps UpdateUserProperties field by field to the UpdateUserBody sent by UserApiImpl.updateUser.
 * JvmName fixes the Java class name that holds this extension.
 */
@file:JvmName("UserApiKt")

package app.quanonex.church.api.user

import app.quanonex.church.model.UpdateUserProperties

fun UpdateUserProperties.toUpdateUserBody(): UpdateUserBody {
    return UpdateUserBody(
        firstName = firstName,
        lastName = lastName,
        phoneNumber = phoneNumber,
        mobilePhoneNumber = mobilePhoneNumber,
        address = address,
        birthday = birthday,
        functions = functions,
        about = about,
        isEmailAddressHidden = isEmailAddressHidden
    )
}

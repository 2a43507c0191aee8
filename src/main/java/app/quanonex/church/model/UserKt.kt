/*
 * Derived display and sorting values for any User, plus conversion to the editable
 * UpdateUserProperties form.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.core.isNotNullOrBlank

fun emptyUpdateUserProperties(): UpdateUserProperties =
  UpdateUserProperties("", "")

val User.name: String
  get() = "$firstName $lastName"

/**
 * Uses the first letter of the first name and of the last name's sort word; for example, "Jan" and
 * "van Dijk" give "JD". It is empty if either name is null.
 */
val User.initials: String
  get() =
    if (firstName != null && lastName != null) firstName?.getOrNull(0).toString() +
        wordOfLastNameToSortOn?.getOrNull(0).toString()
    else ""

val User.hasAbout: Boolean
  get() = about.isNotNullOrBlank()

val User.hasFunctions: Boolean
  get() = functions.isNotEmpty()

val User.hasAddress: Boolean
  get() = address != null

val User.notificationId: Int
  get() = _id.hashCode()

val User.firstCapitalizedWordOfLastName: String?
  get() = lastName?.split(" ")?.firstOrNull { it.getOrNull(0)?.isUpperCase() == true }

val User.lastWordOfLastName: String?
  get() = lastName?.split(" ")?.lastOrNull()

/**
 * Prefers the first capitalized word of the last name and falls back to its last word when no word
 * is capitalized.
 */
val User.wordOfLastNameToSortOn: String?
  get() = firstCapitalizedWordOfLastName ?: lastWordOfLastName

val User.imageKey: String?
  get() = image?.key

val User.thumbnailKey: String?
  get() = image?.thumbnailKey

/**
 * Null names become empty strings because UpdateUserProperties requires non-null names.
 */
fun User.toUpdateUserProperties(): UpdateUserProperties = UpdateUserProperties(
  firstName = firstName ?: "",
  lastName = lastName ?: "",
  phoneNumber = phoneNumber,
  mobilePhoneNumber = mobilePhoneNumber,
  address = address,
  birthday = birthday,
  functions = functions,
  about = about,
  isEmailAddressHidden = isEmailAddressHidden
)

/*
 * Common contract for every kind of user, told apart by type; the copy methods return a User with
 * edited profile fields or a replaced image.
 */
package app.quanonex.church.model

import org.joda.time.LocalDate

interface User {

  val _id: String
  val type: UserType

  val emailAddress: String
  val isEmailAddressHidden: Boolean

  val firstName: String?
  val lastName: String?

  val phoneNumber: String?
  val mobilePhoneNumber: String?

  val address: Address?
  val birthday: LocalDate?
  val functions: List<String>

  val about: String?

  val image: Image?

  fun copyProperties(updateUserProperties: UpdateUserProperties): User

  fun copyImage(image: Image): User
}

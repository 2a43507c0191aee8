/*
 * Kinds of user that a User can represent, exposed through its type property.
 */
package app.quanonex.church.model

enum class UserType {
  SIGNED_IN_USER,
  CHURCH_MEMBER,
  GROUP_MEMBER,
  DONKEY
}

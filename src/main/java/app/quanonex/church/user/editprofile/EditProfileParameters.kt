/*
 * Holds the User that the profile editing screen is opened with.
 */
package app.quanonex.church.user.editprofile

import app.quanonex.church.model.User

data class EditProfileParameters(val user: User)

/*
 * Status flags for a checked email address; isValidHostname defaults to true when the constructor
 * is called without it.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep

@Keep
data class CheckEmailAddressResponse(
    val isKnownChurchMember: Boolean,
    val isAlreadyRegistered: Boolean,
    val isConfirmed: Boolean,
    val isValidHostname: Boolean = true
)

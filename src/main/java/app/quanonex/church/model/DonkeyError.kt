/*
 * Pairs a caught exception with an optional error message type, which is null unless given.
 */
package app.quanonex.church.model

import app.quanonex.church.donkey.ErrorMessageType

data class DonkeyError(
    val exception: Exception,
    val errorMessageType: ErrorMessageType? = null
)

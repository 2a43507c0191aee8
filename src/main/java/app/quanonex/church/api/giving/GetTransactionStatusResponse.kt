/*
 * Carries one flag telling whether a transaction has succeeded.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep

@Keep
data class GetTransactionStatusResponse(
    val isSucceeded: Boolean
)

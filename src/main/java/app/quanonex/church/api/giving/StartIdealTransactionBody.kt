/*
 * Holds the bank identifier and amount for starting an iDEAL transaction.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep

@Keep
data class StartIdealTransactionBody(
    val bic: String,
    val amount: Float
)

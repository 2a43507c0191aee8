/*
 * Holds an iDEAL fundraiser donation; paymentMethod defaults to IDEAL, leaving amount and bic to
 * set.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep
import app.quanonex.church.model.PaymentMethod

@Keep
data class DonateToFundraiserBodyWithIdeal(
    val paymentMethod: PaymentMethod = PaymentMethod.IDEAL,
    val amount: Float,
    val bic: String
)

/*
 * Holds a direct-debit fundraiser donation; paymentMethod defaults to DIRECT_DEBIT, so callers
 * pass only amount and iban.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep
import app.quanonex.church.model.PaymentMethod

@Keep
data class DonateToFundraiserBodyWithDirectDebit(
    val paymentMethod: PaymentMethod = PaymentMethod.DIRECT_DEBIT,
    val amount: Float,
    val iban: String
)

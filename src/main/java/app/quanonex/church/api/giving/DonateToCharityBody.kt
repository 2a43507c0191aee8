/*
 * Pairs a charity id with a donation amount, kept intact by @Keep.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep

@Keep
data class DonateToCharityBody(
    val charityId: Int,
    val amount: Float
)

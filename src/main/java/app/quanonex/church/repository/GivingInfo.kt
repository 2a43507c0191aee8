/*
 * Groups an optional balance with lists of charities and fundraisers.
 */
package app.quanonex.church.repository

import app.quanonex.church.model.Charity
import app.quanonex.church.model.Fundraiser

data class GivingInfo(
    val balance: Float?,
    val charities: List<Charity>,
    val fundraisers: List<Fundraiser>
)

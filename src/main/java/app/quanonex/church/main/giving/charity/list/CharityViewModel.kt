/*
 * Pairs a charity with the donation amount shown in its list row.
 */
package app.quanonex.church.main.giving.charity.list

import app.quanonex.church.model.Charity

data class CharityViewModel(val charity: Charity, val amount: Float)

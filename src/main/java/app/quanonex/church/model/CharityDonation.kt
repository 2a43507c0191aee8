/*
 * Amount given to a charity by id, with the Charity itself optional.
 */
package app.quanonex.church.model

data class CharityDonation(val charityId: Int, val amount: Float, val charity: Charity?)

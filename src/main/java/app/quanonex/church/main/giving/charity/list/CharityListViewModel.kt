/*
 * Immutable state for the charity list screen: loading flag, signed-in user, optional balance,
 * per-charity rows and edit permission.
 */
package app.quanonex.church.main.giving.charity.list

import app.quanonex.church.model.SignedInUser

data class CharityListViewModel(
    val isLoading: Boolean,
    val signedInUser: SignedInUser,
    val balance: Float?,
    val charityViewModels: List<CharityViewModel> = emptyList(),
    val canCreateOrUpdateCharities: Boolean
)

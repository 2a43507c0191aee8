/*
 * Immutable row model for a giving choice: its type, its selection flag, and its charities or
 * fundraiser payload.
 */
package app.quanonex.church.main.giving.selectaction

import app.quanonex.church.model.Charity
import app.quanonex.church.model.PostFundraiser

data class GivingAction(
    val type: GivingActionType,
    val isSelected: Boolean = false,
    val charities: List<Charity> = emptyList(),
    val fundraiser: PostFundraiser? = null
)

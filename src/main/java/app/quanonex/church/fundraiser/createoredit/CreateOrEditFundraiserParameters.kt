/*
 * Holds the name or fundraiser that the name page encodes as JSON and hands to the create-or-edit
 * page.
 */
package app.quanonex.church.fundraiser.createoredit

import app.quanonex.church.model.Fundraiser

data class CreateOrEditFundraiserParameters(
    val name: String? = null,
    var fundraiser: Fundraiser? = null
)

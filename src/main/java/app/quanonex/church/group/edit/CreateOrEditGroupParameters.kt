package app.quanonex.church.group.edit

import app.quanonex.church.model.Group

/**
 * Parameters for a create or edit group page.
 */
data class CreateOrEditGroupParameters(val group: Group?)

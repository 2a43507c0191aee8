package app.quanonex.church.model

/**
 * name holds the name of a RoleEnum constant.
 */
data class Role(val name: String)

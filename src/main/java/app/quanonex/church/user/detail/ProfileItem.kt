/*
 * One profile row: a label, an optional value and subtitle, and an optional click action.
 */
package app.quanonex.church.user.detail

data class ProfileItem(
    val key: String,
    val value: String?,
    val subValue: String? = null,
    val onClick: (() -> Unit)? = null
)

/*
 * Pairs text found in a TextView with the action run when it is tapped.
 */
package app.quanonex.church.common.extension.widget

data class ClickableLink(
    val text: String,
    val onClickListener: () -> Unit
)

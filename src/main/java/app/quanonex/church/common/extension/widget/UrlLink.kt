/*
 * Pairs text found in a TextView with the URL that makeUrl attaches to it.
 */
package app.quanonex.church.common.extension.widget

data class UrlLink(
    val text: String,
    val url: String
)

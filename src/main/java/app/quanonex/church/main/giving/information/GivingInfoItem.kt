/*
 * Holds one information row: a title, a description and an optional fragment of that description
 * to highlight.
 */
package app.quanonex.church.main.giving.information

data class GivingInfoItem(
    val title: String,
    val description: String,
    val partOfDescriptionToHighlight: String? = null
)

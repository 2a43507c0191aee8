package app.quanonex.church.common.ui.recyclerview

/**
 * Addresses a row of an EasyRecyclerView: the row within its section, and the section.
 */
data class IndexPath(
    val row: Int,
    val section: Int,
)

package app.quanonex.church.choosemedia

/**
 * What the choose-media page offers, passed to it as JSON. Without parameters the page allows
 * several items, GIFs and videos, and starts with nothing selected.
 */
data class ChooseMediaParameters(
    val canSelectMultiple: Boolean = true,
    val excludeGIFs: Boolean = false,
    val excludeVideos: Boolean = false,
    /**
     * The items shown as already selected when the page opens.
     */
    val chooseMediaItems: List<ChooseMediaItem>? = null
)

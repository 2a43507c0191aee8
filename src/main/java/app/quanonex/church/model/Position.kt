package app.quanonex.church.model

/**
 * A point on the screen in pixels, such as where the last touch went down; popups and the
 * select-group list open from it.
 */
data class Position(
    val x: Float,
    val y: Float
)

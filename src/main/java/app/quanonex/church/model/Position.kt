package app.quanonex.church.model

/**
 * A point on screen in pixels, e.g. where the last touch went down.
 */
data class Position(
    val x: Float,
    val y: Float,
)

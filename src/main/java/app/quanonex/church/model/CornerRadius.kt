/*
 * Holds four corner radii, starting top-left and going clockwise; the one-value constructor sets
 * all four alike.
 */
package app.quanonex.church.model

data class CornerRadius(
    val topLeft: Float,
    val topRight: Float,
    val bottomRight: Float,
    val bottomLeft: Float
) {
    constructor(radius: Float) : this(radius, radius, radius, radius)
}

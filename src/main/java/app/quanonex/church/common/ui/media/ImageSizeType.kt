package app.quanonex.church.common.ui.media

/**
 * How tall an image in a media grid is drawn: hidden height (SMALL), a fixed 200dp (NORMAL),
 * proportional to the width (FULL), or as the tall first tile of a gallery (SQUARE).
 */
enum class ImageSizeType {
    SMALL,
    NORMAL,
    FULL,
    SQUARE,
}

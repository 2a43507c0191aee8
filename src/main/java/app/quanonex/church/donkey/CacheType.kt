package app.quanonex.church.donkey

/**
 * The media caches: each kind of upload compresses its files into a folder of its own, which
 * cleanMediaCache empties.
 */
enum class CacheType {
    EVENT_MEDIA,
    FUNDRAISER_MEDIA,
    POST_MEDIA
}

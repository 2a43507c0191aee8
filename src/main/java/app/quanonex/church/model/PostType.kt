package app.quanonex.church.model

/**
 * Who placed a post: a user, a group, or the feed.
 */
enum class PostType {
    USER,
    GROUP,
    FEED
}

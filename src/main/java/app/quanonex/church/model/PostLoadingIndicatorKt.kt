package app.quanonex.church.model

/**
 * The row shown at the end of a posts list while the next page is loading; like
 * createLoadingIndicatorEvent, it carries no content of its own.
 */
fun createLoadingIndicatorPost(): Post {
    return Post(
        _id = "loading",
        type = PostType.GROUP,
        groupId = "",
        groupName = "",
        createdAt = "",
        updatedAt = "",
        isLoadingIndicator = true
    )
}

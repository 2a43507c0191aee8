package app.quanonex.church.post.detail

/**
 * Prefetch the groups.
 */
suspend fun PostDetailController.prefetchGroups() {
    // Whether groups are actually fetched is decided by loadGroupsIfNeeded.
    loadGroupsIfNeeded()
}

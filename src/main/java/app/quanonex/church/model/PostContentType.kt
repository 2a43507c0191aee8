/*
 * Kind of post content; Post defaults to NORMAL.
 */
package app.quanonex.church.model

enum class PostContentType {
    NORMAL,
    GIVING,
    DISCOVER_GROUPS
}

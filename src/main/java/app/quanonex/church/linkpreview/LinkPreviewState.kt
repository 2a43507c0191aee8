package app.quanonex.church.linkpreview

/**
 * Where the preview of a typed link stands: none detected (or deleted), loading, shown, or failed.
 */
enum class LinkPreviewState {
    UNKNOWN,
    LOADING,
    SUCCEEDED,
    FAILED,
}
